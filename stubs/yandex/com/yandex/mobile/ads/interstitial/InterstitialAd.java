// Stand-in of the Yandex Mobile Ads SDK's InterstitialAd for this project.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * show() fires shown, impression and dismissed at once and displays nothing, unlike the SDK, which
 * dismisses only when the user closes its full-screen ad.
 */
public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private InterstitialAdEventListener listener;
    private String blockId = "";
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setBlockId(String blockId) { this.blockId = blockId; }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        final String block = blockId;
        main.post(() -> {
            if (listener == null) return;
            if (block == null || block.isEmpty()) {
                listener.onAdFailedToLoad(new AdRequestError(AdRequestError.INVALID_REQUEST, "Empty block id"));
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        final String block = blockId;
        main.post(() -> {
            if (listener != null) listener.onAdShown();
            if (listener != null) listener.onImpression(new ImpressionData("{\"block_id\":\"" + block + "\"}"));
            if (listener != null) listener.onAdDismissed();
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
