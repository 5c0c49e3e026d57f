// Stand-in of the Yandex Mobile Ads SDK's AdSize for this project.
package com.yandex.mobile.ads.banner;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
