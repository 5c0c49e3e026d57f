// Stand-in of the IronSource mediation SDK for this project: the SDK's static entry point.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One process-wide SDK. init starts it anew: rewarded video becomes available once its first
 * video has loaded; interstitials load on request. Showing needs a resumed activity (init's, or
 * the one given to onResume; onPause drops it). Every result is posted on the main looper.
 */
public class IronSource {
    private static final String TAG = "IronSource";
    private static final String REWARDED_PLACEMENT = "DefaultRewardedVideo";
    private static final String INTERSTITIAL_PLACEMENT = "DefaultInterstitial";
    /**
     * Every reward is this fixed Coins/10 placement, unlike the real SDK, which takes the reward
     * from the placement configured for the app.
     */
    private static final Placement REWARDED_REWARD = new Placement("Coins", 10);

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static RewardedVideoListener rewardedListener;
    private static InterstitialListener interstitialListener;
    private static final List<ImpressionDataListener> impressionListeners = new ArrayList<>();
    private static boolean initialized;
    private static boolean rewardedAvailable;
    private static boolean interstitialReady;
    private static Activity resumedActivity;

    public static void setRewardedVideoListener(RewardedVideoListener listener) { rewardedListener = listener; }

    public static void removeRewardedVideoListener() { rewardedListener = null; }

    public static void setInterstitialListener(InterstitialListener listener) { interstitialListener = listener; }

    public static void removeInterstitialListener() { interstitialListener = null; }

    public static void addImpressionDataListener(ImpressionDataListener listener) { impressionListeners.add(listener); }

    public static void removeImpressionDataListener(ImpressionDataListener listener) { impressionListeners.remove(listener); }

    public static void init(Activity activity, String appKey) {
        Log.i(TAG, "init with app key " + appKey);
        initialized = true;
        resumedActivity = activity;
        rewardedAvailable = false;
        interstitialReady = false;
        // Rewarded video becomes available one main-looper turn after init, with no network
        // request.
        main.post(() -> {
            rewardedAvailable = true;
            if (rewardedListener != null) rewardedListener.onRewardedVideoAvailabilityChanged(true);
        });
    }

    /**
     * Only logged in this stub, unlike the real SDK, which passes the id along with rewarded
     * server-to-server callbacks.
     */
    public static void setDynamicUserId(String userId) {
        Log.i(TAG, "dynamic user id " + userId);
    }

    public static void onResume(Activity activity) { resumedActivity = activity; }

    public static void onPause(Activity activity) { resumedActivity = null; }

    public static boolean isRewardedVideoAvailable() { return rewardedAvailable; }

    public static boolean isInterstitialReady() { return interstitialReady; }

    public static void loadInterstitial() {
        boolean started = initialized;
        main.post(() -> {
            if (started) interstitialReady = true;
            if (interstitialListener == null) return;
            if (started) interstitialListener.onInterstitialAdReady();
            else interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(508, "init() was not called"));
        });
    }

    public static void showInterstitial() {
        main.post(() -> {
            InterstitialListener l = interstitialListener;
            IronSourceError error = showError(interstitialReady);
            if (error == null) interstitialReady = false;
            if (l == null) return;
            if (error != null) {
                l.onInterstitialAdShowFailed(error);
                return;
            }
            l.onInterstitialAdOpened();
            l.onInterstitialAdShowSucceeded();
            l.onInterstitialAdClosed();
            impression(INTERSTITIAL_PLACEMENT, "interstitial");
        });
    }

    public static void showRewardedVideo() {
        main.post(() -> {
            RewardedVideoListener l = rewardedListener;
            // Availability stays true after a show, so rewarded video never runs out in this stub,
            // unlike the real SDK, which needs a new video loaded first.
            IronSourceError error = showError(rewardedAvailable);
            if (l == null) return;
            if (error != null) {
                l.onRewardedVideoAdShowFailed(error);
                return;
            }
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoAdStarted();
            l.onRewardedVideoAdEnded();
            l.onRewardedVideoAdRewarded(REWARDED_REWARD);
            l.onRewardedVideoAdClosed();
            impression(REWARDED_PLACEMENT, "rewarded_video");
        });
    }

    /**
     * The size argument is ignored, and loadBanner ignores its placement name too.
     */
    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
        boolean started = initialized;
        main.post(() -> {
            BannerListener l = banner.getBannerListener();
            if (l == null) return;
            if (started) l.onBannerAdLoaded();
            else l.onBannerAdLoadFailed(new IronSourceError(508, "init() was not called"));
        });
    }

    /** Ends a banner: its listener hears nothing more. */
    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.setBannerListener(null);
        banner.removeAllViews();
    }

    private static IronSourceError showError(boolean ready) {
        if (!ready) return new IronSourceError(509, "no ads to show");
        if (resumedActivity == null) return new IronSourceError(510, "no resumed activity to show in");
        return null;
    }

    private static void impression(String placement, String adUnit) {
        JSONObject data = new JSONObject();
        try {
            data.put("adUnit", adUnit).put("placement", placement);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (ImpressionDataListener l : new ArrayList<>(impressionListeners)) {
            l.onImpressionSuccess(new ImpressionData(data));
        }
    }
}
