// Stand-in of the Yandex Mobile Ads SDK's RewardedAdEventListener for this project.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onAdShown();
    void onAdDismissed();
    void onRewarded(Reward reward);
    void onLeftApplication();
    void onReturnedToApplication();
    void onImpression(ImpressionData data);
}
