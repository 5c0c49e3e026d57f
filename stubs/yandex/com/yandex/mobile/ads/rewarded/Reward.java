// Stand-in of the Yandex Mobile Ads SDK's Reward for this project.
package com.yandex.mobile.ads.rewarded;

public interface Reward {
    int getAmount();

    String getType();
}
