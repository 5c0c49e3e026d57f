// Stand-in of the Google Mobile Ads SDK for this project.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    public static final RewardItem DEFAULT_REWARD = new RewardItem();

    private RewardItem() {}
}
