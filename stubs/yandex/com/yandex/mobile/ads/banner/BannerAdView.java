// Stand-in of the Yandex Mobile Ads SDK's BannerAdView for this project.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

/**
 * A load succeeds on the main looper for any non-empty block id and nothing is drawn, unlike the
 * SDK, which fetches and renders an ad.
 */
public class BannerAdView extends View {
    private BannerAdEventListener listener;
    private AdSize adSize;
    private String blockId = "";
    private boolean loaded;

    public BannerAdView(Context context) {
        super(context);
        // A click on a loaded banner leaves the app for the advertiser's page.
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onLeftApplication();
        });
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) { this.listener = listener; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public void setBlockId(String blockId) { this.blockId = blockId; }

    public void loadAd(AdRequest request) {
        final String block = blockId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (block == null || block.isEmpty()) {
                listener.onAdFailedToLoad(new AdRequestError(AdRequestError.INVALID_REQUEST, "Empty block id"));
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public void destroy() { listener = null; }
}
