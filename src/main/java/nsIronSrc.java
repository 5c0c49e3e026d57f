/*
 * Connects native code to the IronSource mediation SDK for rewarded video, interstitial and banner
 * ads. nsIronSrc_Init creates one rewarded request and one interstitial request, installs SDK
 * listeners that forward events to those request objects, and then starts the SDK. Banner requests
 * are made on demand and kept in a map keyed by placement name. Native calls go through Precache,
 * Show, Cancel and Validate, which find the matching request. Each request reports back through
 * the static native callbacks in its base class. Terminate, also run from onDestroy, removes the
 * listeners and clears every request.
 */
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.garbevel.nsengine.ActivitySlave;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class nsIronSrc extends ActivitySlave
{
    /**
     * Unit type codes shared with native code; every unitType argument is compared against these.
     */
    public final class UnitType {
        public static final int UNIT_REWARDED = 0;
        public static final int UNIT_INTERSTITIAL = 1;
        public static final int UNIT_BANNER = 2;
    }

    /**
     * Values passed as errorType to the precache-failed callback, chosen in loadCallbackFail.
     */
    public final class ErrorType {
        public static final int NO_ERROR = 0;
        public static final int ERROR_NETWORK = 10;
        public static final int ERROR_NO_FILL = 20;
        public static final int ERROR_FATAL = 30;
    }

    private static final String TAG = "nsIronSrc";

    // How long a close without a reward waits for a reward that the SDK delivers after the close
    private static final long REWARD_WAIT_MS = 1000;
    /**
     * Bound to the main looper, so the delayed reward report runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    enum RequestState {
        READY_TO_LOAD,
        LOADING,
        READY_TO_SHOW,
        SHOWING
    }

    /**
     * Null before init and after terminate; the SDK listeners check for that before using them.
     */
    private RequestRewardedVideo mRewardedRequest = null;
    private RequestInterstitial mInterstitialRequest = null;
    /**
     * An entry is removed when its banner fails to load or its screen is dismissed, so the next
     * precache builds a new one.
     */
    private HashMap<String, RequestBanner> mBannerRequests = new HashMap<>();

    private boolean mDebugMode = false;

    /**
     * Kept so that Terminate can remove this same listener instance.
     */
    ImpressionDataListener impressionListener = null;

    public boolean nsIronSrc_Init(String appKey) {
        // Created before the listeners are installed, so every callback finds a request object.
        mRewardedRequest = new RequestRewardedVideo("DefaultRewardedVideo");
        mInterstitialRequest = new RequestInterstitial("DefaultInterstitial");

        IronSource.setRewardedVideoListener(new RewardedVideoListener() {

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoAdStarted() {
            }

            @Override
            public void onRewardedVideoAdEnded() {
            }

            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                // The reward is only stored here and is reported when the ad closes. A null
                // placement falls back to a fixed name with amount 1.
                if(mRewardedRequest!=null) {
                    if (placement != null) {
                        mRewardedRequest.setRewarded(placement.getRewardName(), placement.getRewardAmount());
                    } else {
                        mRewardedRequest.setRewarded("Must_give_reward", 1);
                    }
                }
            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
                if(mRewardedRequest!=null) {
                    // A null error sends no failure callback, but the stored reward is still
                    // reset.
                    if(error!=null)
                        mRewardedRequest.showCallbackFail(error.getErrorCode(), error.toString());
                    mRewardedRequest.clear();
                }
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // The SDK may deliver the reward after the close, so a close with no reward yet is
                // reported once REWARD_WAIT_MS have passed.
                Runnable report = () -> {
                    if(mRewardedRequest!=null) {
                        mRewardedRequest.showCallbackDone(mRewardedRequest.getReward(), mRewardedRequest.getAmount());
                        mRewardedRequest.clear();
                    }
                };
                // For example, if the reward arrives 300 ms after the close, the delayed report
                // sends its name and amount. If it never arrives, the report sends an empty name
                // and 0. The request is read when the report runs, so after a Terminate in the
                // meantime nothing is sent.
                if (mRewardedRequest != null && mRewardedRequest.getReward().isEmpty()) {
                    mHandler.postDelayed(report, REWARD_WAIT_MS);
                } else {
                    report.run();
                }
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean b) {
                Log.i(TAG, b ? "IronSrc REWARDED ad is avaialble" : "IronSrc REWARDED ad is NOT avaialble");
            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                if (mRewardedRequest != null) {
                    // Clicks are reported under the request's own placement name, not the SDK
                    // placement.
                    nsIronSrc_Native_OnAdClicked(mRewardedRequest.mUnitType, mRewardedRequest.mPlacementName);
                }
                else {
                    Log.e(TAG, "Calling onRewardedVideoAdClicked while SDK is not initialized!");
                }
            }
        });

        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                Log.i(TAG, "IronSrc INTERSTITIAL ad is avaialble");
                if(mInterstitialRequest!=null) {
                    mInterstitialRequest.loadCallbackDone();
                }
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                Log.i(TAG, "IronSrc INTERSTITIAL ad is NOT avaialble");
                if(mInterstitialRequest!=null) {
                    // loadCallbackFail maps the SDK error code to an ErrorType before calling
                    // native code.
                    mInterstitialRequest.loadCallbackFail(error.getErrorCode(), error.toString());
                    mInterstitialRequest.clear();
                }
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
                if(mInterstitialRequest!=null) {
                    mInterstitialRequest.showCallbackFail(error.getErrorCode(), error.toString());
                    mInterstitialRequest.clear();
                }
            }

            @Override
            public void onInterstitialAdClicked() {
                if (mInterstitialRequest != null) {
                    nsIronSrc_Native_OnAdClicked(mInterstitialRequest.mUnitType, mInterstitialRequest.mPlacementName);
                }
                else {
                    Log.e(TAG, "Calling onInterstitialAdClicked while SDK is not initialized!");
                }
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdClosed() {
                if(mInterstitialRequest!=null) {
                    // The close is reported through the same finished callback as rewarded video,
                    // with a fixed name and amount 1.
                    mInterstitialRequest.showCallbackDone("hardcoded_interstitial_reward", 1);
                    mInterstitialRequest.clear();
                }
            }
        });
        // An empty key falls back to the manifest meta-data. If the meta-data bundle is null, the
        // lookup throws, the exception is caught and the key stays empty.
        if(appKey.isEmpty()) {
            try {
                final String packageNameVal = getActivity().getPackageName();
                final ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(packageNameVal, PackageManager.GET_META_DATA);
                final Bundle metaData = applicationInfo.metaData;
                appKey = metaData.getString("com.ironsrc.ads.ApplicationKey");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(appKey == null || appKey.isEmpty()) {
                Log.e(TAG, "appKey wasn't passed as parameter to nsIronSrc_Init and com.ironsrc.ads.ApplicationKey value wasn't found in manifest");
                // At this point the listeners are installed but the SDK has not been started.
                return false;
            }
        }
        impressionListener = new ImpressionDataListener() {
            @Override
            public void onImpressionSuccess(ImpressionData impressionData) {
                JSONObject jsonObject = impressionData.getAllData();
                String placementName = "";
                try {
                    // A missing "placement" entry leaves the name empty, and the impression is
                    // still reported.
                    placementName = jsonObject.getString("placement");
                } catch (JSONException e) {}
                nsIronSrc_Native_OnImpression(placementName, jsonObject.toString());
            }
        };
        IronSource.addImpressionDataListener(impressionListener);
        // Started after all listeners are in place, so early SDK events reach them.
        IronSource.init(getActivity(), appKey);

        return true;
    }

    public void nsIronSrc_Terminate() {
        // Listeners are removed before the requests are cleared and dropped, so no SDK callback
        // reaches a request that is being torn down.
        IronSource.removeInterstitialListener();
        if(mInterstitialRequest!=null) {
            mInterstitialRequest.clear();
            mInterstitialRequest = null;
        }
        IronSource.removeRewardedVideoListener();
        if(mRewardedRequest!=null) {
            mRewardedRequest.clear();
            mRewardedRequest = null;
        }
        if (impressionListener != null) {
            IronSource.removeImpressionDataListener(impressionListener);
        }
        if (!mBannerRequests.isEmpty()) {
            // Clearing each banner removes its view and destroys the SDK banner; the map is then
            // emptied.
            for (nsIronSrc.RequestBanner banner : mBannerRequests.values()) {
                banner.clear();
            }
            mBannerRequests.clear();
        }
    }

    public void nsIronSrc_EnableTestMode() {
        // Runs only the SDK's integration check for the activity; no other state here changes.
        IntegrationHelper.validateIntegration(getActivity());
    }

    public void nsIronSrc_Precache(int unitType, String placementName, String userID) {
        // The user id is set only when it is non-empty; otherwise any id set earlier stays in
        // effect.
        if(userID!=null&&!userID.equals("")) {
            IronSource.setDynamicUserId(userID);
        }

        if(unitType == UnitType.UNIT_REWARDED) {
            mRewardedRequest.load();
        }
        else if(unitType == UnitType.UNIT_INTERSTITIAL) {
            mInterstitialRequest.load();
        }
        else if(unitType == UnitType.UNIT_BANNER) {
            // Each placement name has at most one banner. An existing one is reused, and its load
            // only reports again if it is already loaded.
            RequestBanner bannerRequest = mBannerRequests.get(placementName);
            if(bannerRequest == null) {
                bannerRequest = new RequestBanner(placementName);
                mBannerRequests.put(placementName, bannerRequest);
            }
            bannerRequest.load();
        }
        else {
            Log.e(TAG, "Unknown unit type");
        }
    }

    /**
     * Returns null for an unknown type or for a banner placement with no entry. The placement name
     * is ignored for rewarded and interstitial.
     */
    private Request findRequest(int unitType, String placementName) {
        Request request;
        if(unitType == UnitType.UNIT_REWARDED) {
            request = mRewardedRequest;
        }
        else if(unitType == UnitType.UNIT_INTERSTITIAL) {
            request = mInterstitialRequest;
        }
        else if(unitType == UnitType.UNIT_BANNER) {
            request = mBannerRequests.get(placementName);
        }
        else {
            request = null;
            Log.e(TAG, "Unknown unit type");
        }
        return request;
    }

    public void nsIronSrc_Show(int unitType, String placementName) {
        Request request = findRequest(unitType, placementName);
        if (request != null) {
            request.show();
        }
        else {
            // No native callback is made here, so the native side only sees the log entry.
            Log.e(TAG,"ad id not found " + placementName);
        }
    }

    public void nsIronSrc_Cancel(int unitType, String placementName) {
        Request request = findRequest(unitType, placementName);
        if (request != null) {
            request.hide();
        }
        else {
            Log.e(TAG,"ad id not found " + placementName);
        }
    }

    public boolean nsIronSrc_Validate(int unitType, String placementName) {
        Request request = findRequest(unitType, placementName);
        if (request != null) {
            // An unknown type or a banner that was never precached counts as not valid.
            return request.validate();
        }
        return false;
    }

    private static native void nsIronSrc_Native_OnPrecacheFinished(int unitType, String placementName);

    private static native void nsIronSrc_Native_OnPrecacheFailed(int unitType, String placementName, int errorCode, String description, int errorType);

    private static native void nsIronSrc_Native_OnPlaybackStart(int unitType, String placementName);

    private static native void nsIronSrc_Native_OnPlaybackFailed(int unitType, String placementName, int errorCode, String description);

    private static native void nsIronSrc_Native_OnAdClicked(int unitType, String placementName);

    private static native void nsIronSrc_Native_OnImpression(String placementName, String impressionData);

    private static native void nsIronSrc_Native_OnPlaybackFinished(int unitType, String placementName, String reward, int amount);

    /**
     * Base class for a single ad unit. It holds the unit type and placement name that every native
     * callback is tagged with, and turns load and show outcomes into those callbacks.
     */
    private abstract class Request {
        protected final int mUnitType;
        protected final String mPlacementName;

        private Request(String placementName, int unitType) {
            mPlacementName = placementName;
            mUnitType = unitType;
        }

        public abstract void load();

        protected abstract void internalShow();
        /**
         * Default no-ops; only the banner and rewarded subclasses override these.
         */
        public void clear() { };
        public void hide() { };

        public void show() {
            // The playback start is reported before the ad is asked to show. A unit that is not
            // ready reports a playback failure with code 0 instead.
            if(validate()) {
                nsIronSrc_Native_OnPlaybackStart(mUnitType, mPlacementName);
                internalShow();
            }
            else {
                nsIronSrc_Native_OnPlaybackFailed(mUnitType, mPlacementName, 0, "not ready to show");
            }
        }

        public abstract boolean validate();

        protected void loadCallbackDone() {
            nsIronSrc_Native_OnPrecacheFinished(mUnitType, mPlacementName);
        }

        protected void loadCallbackFail(int errorCode, String description) {
            // 520 counts as a network error; 509 and codes above 600 count as no fill, the rest as fatal
            int errorType;
            if(errorCode == 520) {
                errorType = ErrorType.ERROR_NETWORK;
            }
            else if(errorCode != 509 && errorCode <= 600) {
                errorType = ErrorType.ERROR_FATAL;
            }
            else {
                errorType = ErrorType.ERROR_NO_FILL;
            }
            nsIronSrc_Native_OnPrecacheFailed(mUnitType, mPlacementName, errorCode, description, errorType);
        }

        protected void showCallbackDone(String name, int amount) {
            nsIronSrc_Native_OnPlaybackFinished(mUnitType, mPlacementName, name, amount);
        }

        protected void showCallbackFail(int errorCode, String description) {
            nsIronSrc_Native_OnPlaybackFailed(mUnitType, mPlacementName, errorCode, description);
        }
    }

    /**
     * The banner starts loading in the constructor. load() only reports readiness and never starts
     * another load.
     */
    private class RequestBanner extends Request {
        private IronSourceBannerLayout banner = null;
        private boolean mReady = false;
        private LinearLayout mCont;

        private RequestBanner(String placementName) {
            super(placementName, UnitType.UNIT_BANNER);
            // SMART banner placed in a bottom-centered container, filling the container's width.
            banner = IronSource.createBanner(getActivity(), ISBannerSize.SMART);
            mCont = new LinearLayout(getActivity());
            mCont.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            mCont.addView(banner, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            banner.setBannerListener(new BannerListener () {
                @Override
                public void onBannerAdLoaded() {
                    // Remembered so that later load() and hide() calls can report readiness again.
                    mReady = true;
                    loadCallbackDone();
                }

                @Override
                public void onBannerAdLoadFailed(IronSourceError error) {
                    mReady = false;
                    loadCallbackFail(error.getErrorCode(), error.toString());
                    // load() never reloads, so the failed banner is dropped and the next precache
                    // for this name builds a new one.
                    clear();
                    mBannerRequests.remove(mPlacementName);
                }

                @Override
                public void onBannerAdClicked() {
                    nsIronSrc_Native_OnAdClicked(mUnitType, mPlacementName);
                }

                @Override
                public void onBannerAdScreenPresented() {
                }

                @Override
                public void onBannerAdScreenDismissed() {
                    // Drops this request from the map, and with clear() its banner from the
                    // screen. The next precache for this name then builds a new banner.
                    clear();
                    mBannerRequests.remove(mPlacementName);
                }

                @Override
                public void onBannerAdLeftApplication() {
                    // Leaving the app is reported as playback finished, with an empty reward and
                    // 0.
                    showCallbackDone("", 0);
                }
            });

            IronSource.loadBanner(banner, placementName);
        }

        @Override
        public void load() {
            // If the banner has not loaded yet, nothing is reported here; onBannerAdLoaded reports
            // it when loading ends.
            if(mReady) {
                loadCallbackDone();
            }
        }

        @Override
        protected void internalShow() {
            // The full-screen container keeps the banner at the bottom through its gravity. A
            // banner that is already shown stays as it is, as a view can have only one parent.
            if (mCont.getParent() == null)
                getActivity().addContentView(mCont, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void hide() {
            // Removes the banner from the screen and reports playback finished. If the banner is
            // loaded, it then reports precache finished again, so the native side can show it
            // again.
            ViewGroup parent = (ViewGroup)mCont.getParent();
            if(parent != null) {
                parent.removeView(mCont);
            }
            showCallbackDone("", 0);
            if(mReady) {
                loadCallbackDone();
            }
        }

        @Override
        public void clear() {
            // A null banner means clear already ran, so a second call does nothing.
            if(banner != null) {
                ViewGroup parent = (ViewGroup)mCont.getParent();
                if(parent != null) {
                    parent.removeView(mCont);
                }
                mCont.removeView(banner);
                mCont = null;
                banner.setBannerListener(null);
                IronSource.destroyBanner(banner);
                banner = null;
            }
        }

        @Override
        public boolean validate() {
            // Always true, so showing a banner always reports playback start, even before it has
            // loaded.
            return true;
        }
    }

    private class RequestInterstitial extends Request {
        private RequestInterstitial(String placementName) {
            super(placementName, UnitType.UNIT_INTERSTITIAL);
        }

        @Override
        public void load() {
            // A load is requested only when no ad is ready. A ready ad is reported at once;
            // otherwise the interstitial listener reports the outcome later.
            if(!IronSource.isInterstitialReady()) {
                IronSource.loadInterstitial();
            }
            if(IronSource.isInterstitialReady()){
                loadCallbackDone();
            }
        }

        protected void internalShow() {
            IronSource.showInterstitial();
        }

        public boolean validate() {
            return IronSource.isInterstitialReady();
        }
    }

    private class RequestRewardedVideo extends Request {
        /**
         * Name and amount from the latest reward callback; an empty name means no reward has
         * arrived yet.
         */
        String mReward = "";
        int mAmount = 0;

        private RequestRewardedVideo(String placementName) {
            super(placementName, UnitType.UNIT_REWARDED);
        }

        public void load() {
            // Only checks current availability. Unavailability is reported with code 520, which
            // loadCallbackFail maps to a network error.
            if(IronSource.isRewardedVideoAvailable()){
                loadCallbackDone();
            }
            else {
                loadCallbackFail(520, "video unavailable at the moment");
            }
        }

        @Override
        protected void internalShow() {
            IronSource.showRewardedVideo();
        }

        public boolean validate() {
            return IronSource.isRewardedVideoAvailable();
        }

        public void clear() {
            // Resetting the name to empty makes the next close wait again for a late reward.
            setRewarded("", 0);
        }

        void setRewarded(String reward, int amount) {
            mReward = reward;
            mAmount = amount;
        }

        String getReward() {
            return mReward;
        }

        int getAmount() {
            return mAmount;
        }
    }

    @Override
    protected void onResume()
    {
        // The SDK is told of the activity's resume and pause.
        IronSource.onResume(getActivity());
    }

    @Override
    protected void onPause()
    {
        IronSource.onPause(getActivity());
    }

    @Override
    public void onDestroy() {
        // Tears everything down the same way as an explicit terminate call from native code.
        nsIronSrc_Terminate();
    }
}
