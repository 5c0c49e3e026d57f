// Stand-in of the Yandex Mobile Ads SDK's AdRequest for this project.
package com.yandex.mobile.ads.common;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
