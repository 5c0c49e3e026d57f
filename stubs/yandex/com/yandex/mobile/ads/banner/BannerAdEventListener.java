// Stand-in of the Yandex Mobile Ads SDK's BannerAdEventListener for this project.
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface BannerAdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onLeftApplication();
    void onReturnedToApplication();
    void onImpression(ImpressionData data);
}
