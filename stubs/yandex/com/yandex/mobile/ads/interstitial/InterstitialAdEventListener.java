// Stand-in of the Yandex Mobile Ads SDK's InterstitialAdEventListener for this project.
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface InterstitialAdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onAdShown();
    void onAdDismissed();
    void onLeftApplication();
    void onReturnedToApplication();
    void onImpression(ImpressionData data);
}
