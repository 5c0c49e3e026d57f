// Stand-in of the Yandex Mobile Ads SDK's ImpressionData for this project.
package com.yandex.mobile.ads.common;

public class ImpressionData {
    private final String rawData;

    public ImpressionData(String rawData) { this.rawData = rawData; }

    public String getRawData() { return rawData; }
}
