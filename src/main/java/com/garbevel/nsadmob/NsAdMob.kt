/*
 * Connects AdMob banner, interstitial and rewarded ads to native code: the nsAdMob_ methods are
 * the entry points, and results go back through the external nsAdMob_Native_ callbacks. Each ad id
 * maps to one Request in mRequests. Each Request runs a state machine from READY_TO_LOAD through
 * LOADING and READY_TO_SHOW to SHOWING, and subclasses supply the SDK calls for each format. A
 * request leaves the map when its load fails, when playback finishes or fails after starting, on
 * cancel, or on terminate, so the next precache for that id builds a fresh request. Load callbacks
 * for a request that is no longer registered are logged and dropped.
 */
package com.garbevel.nsadmob

import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.garbevel.nsengine.ActivitySlave

class NsAdMob() : ActivitySlave() {
    companion object {
        private const val TAG: String = "nsAdMob"

        /**
         * These replace the caller's unit id when mDebugMode is set. The banner picks its unit in
         * its constructor, while interstitial and rewarded requests pick theirs on each load.
         */
        private const val gTestBannerUnit         : String = "ca-app-pub-3940256099942544/6300978111"
        private const val gTestInterstitialUnit   : String = "ca-app-pub-3940256099942544/1033173712"
        private const val gTestRewardedVideoUnit  : String = "ca-app-pub-3940256099942544/5224354917"
    }

    /**
     * Passed as the format argument of every native callback, so native code can tell which kind
     * of ad an event belongs to.
     */
    object Format {
        const val UNIT_BANNER:Int = 2 // banner over-content
        const val UNIT_INTERSTITIAL:Int = 1 // full-screen-only
        const val UNIT_REWARDED:Int = 0 // full-screen-only
    }

    /**
     * Passed as errorType to the precache-failed callback; loadCallbackFail is the only place that
     * chooses among them.
     */
    object ErrorType {
        const val NO_ERROR:Int = 0
        const val ERROR_NETWORK:Int = 10
        const val ERROR_NO_FILL:Int = 20
        const val ERROR_FATAL:Int = 30
    }

    /**
     * load() moves READY_TO_LOAD to LOADING, a load success moves to READY_TO_SHOW, and show()
     * moves to SHOWING. Completion or failure of a show drops back to READY_TO_LOAD before the
     * request is removed.
     */
    enum class RequestState {
        READY_TO_LOAD, // not preloaded, won't show
        LOADING, // loading
        READY_TO_SHOW, // preloaded, ready to show
        SHOWING // showing
    }

    /**
     * Built with canShowUnprepared true, so show(true) can attach and reveal the view while the
     * load is still LOADING.
     */
    private inner class RequestBanner: Request {

        constructor(id:String):super(Format.UNIT_BANNER, id, true) {
            val fMyView = AdView(activity)
            fMyView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // mReady is set before loadCallbackDone so a later internalLoad can report
                    // success without another request. It stays true even when loadCallbackDone
                    // ignores the event because the banner is SHOWING.
                    mReady = true
                    loadCallbackDone()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    mReady = false
                    loadCallbackFail(error)
                }

                override fun onAdClicked() {
                    nsAdMob_Native_OnAdClicked(format, id)
                }
            }
            // mDebugMode is read only here, so nsAdMob_DebugMode must be called before a banner id
            // is first precached if that banner is to use the test unit.
            fMyView.adUnitId = if (mDebugMode) gTestBannerUnit else id
            // The size is computed once, from the window width at construction, and is not
            // recomputed while this request lives.
            fMyView.adSize = getAdSize()
            fMyView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            // The view stays GONE, and the container stays detached from the activity, until
            // internalShow.
            fMyView.visibility = View.GONE
            mView = fMyView

            val fMyContainer = LinearLayout(activity)
            // internalShow adds this container with MATCH_PARENT, and the bottom gravity then
            // places the banner at the bottom centre of the screen.
            fMyContainer.gravity = Gravity.BOTTOM or Gravity.CENTER
            fMyContainer.addView(fMyView)
            mCont = fMyContainer
        }

        /**
         * The empty listener stops late load or click events from reaching a torn-down request.
         * The null check makes repeat calls no-ops. Cancelling a showing banner needs this,
         * because hide finishes playback, PlaybackFinished destroys the request, and
         * nsAdMob_Cancel then calls destroy again.
         */
        override fun destroy() {
            // destroy ad view
            val fView: AdView? = mView
            if (fView != null) {
                fView.adListener = object : AdListener() {}
                // hideView dereferences both mView and mCont, so it must run before they are
                // cleared below.
                hideView()
                mCont!!.removeView(fView)
                fView.destroy()
                mCont = null
                mView = null
            }
        }

        /**
         * An ad already held by the view is reused; otherwise the result arrives later through the
         * AdListener set in the constructor.
         */
        override fun internalLoad() {
            if (mReady) {
                loadCallbackDone()
            } else {
                mView!!.loadAd(AdRequest.Builder().build())
            }
        }

        override fun internalShow() {
            // Playback start is reported before the view is attached. It is reported even when the
            // request is still LOADING and the view is still empty.
            PlaybackStarted(this)
            mView!!.visibility = View.VISIBLE
            // addContentView layers the full-size container over the existing content; hideView
            // later detaches it from whatever parent it has.
            activity.addContentView(mCont, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT))
        }

        override fun internalHide() {
            // For a banner, hiding ends playback, and showCallbackDone(null) reports it as not
            // rewarded. That also unregisters the request, so the ready view is not reported again.
            hideView()
            showCallbackDone(null)
            if (mReady) {
                loadCallbackDone()
            }
        }

        /**
         * The parent and index checks let this run on a container that was never shown or is
         * already detached, as when destroy follows internalHide.
         */
        private fun hideView() {
            mView!!.visibility = View.GONE
            val fSubView = mCont!!
            val fParent = fSubView.parent
            if (fParent != null) {
                if (fParent is ViewGroup) {
                    if (-1 != fParent.indexOfChild(fSubView)) {
                        fParent.removeView(fSubView)
                    }
                }
            }
        }

        /**
         * A loaded banner needs no further check, so validate() comes down to the READY_TO_SHOW
         * test.
         */
        override fun internalValidate():Boolean {
            return true;
        }

        /**
         * Returns an anchored adaptive size for the usable window width in dp. On API 30 and up,
         * the width is the window bounds minus the left and right system-bar insets, divided by
         * densityDpi over DENSITY_DEFAULT (160). For example, 1080 px at 480 dpi with no side
         * insets gives 1080 / 3.0 = 360 dp. Older versions divide the display's widthPixels by its
         * density. toInt truncates, so 392.7 becomes 392.
         */
        private fun getAdSize(): AdSize {
            var fDisplayWidth: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val fWindowMetrics = activity.windowManager.currentWindowMetrics
                val fRes = activity.resources
                // The fixed factor is used only when densityDpi reads 0, so the width is never
                // divided by zero.
                val fDensity: Double = if (fRes.configuration.densityDpi != 0) {
                    activity.resources.configuration.densityDpi.toDouble() / DisplayMetrics.DENSITY_DEFAULT
                } else {
                    2.75
                }

                val fInsets = fWindowMetrics.windowInsets.getInsetsIgnoringVisibility(android.view.WindowInsets.Type.systemBars())
                fDisplayWidth = ((fWindowMetrics.bounds.width() - fInsets.left - fInsets.right) / fDensity).toInt();
            } else {
                val display = activity.windowManager.defaultDisplay
                val outMetrics = DisplayMetrics()
                display.getMetrics(outMetrics)

                val density = outMetrics.density

                fDisplayWidth = (outMetrics.widthPixels / density).toInt()
            }

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, fDisplayWidth);
        }

        private var mView:AdView? = null
        /**
         * True once the view has loaded an ad and false after a load failure; internalLoad and
         * internalHide read it.
         */
        private var mReady:Boolean = false
        private var mCont:LinearLayout? = null
    }

    /**
     * Built with canShowUnprepared false, so it can be shown only from READY_TO_SHOW.
     */
    private inner class RequestInterstitial: Request {
        constructor(id:String):super(Format.UNIT_INTERSTITIAL, id, false) {
        }

        /**
         * Removing the full-screen callback keeps the ad from calling back into this request after
         * it is destroyed.
         */
        override fun destroy() {
            val fLocAd = mInterstitial;
            if (fLocAd != null) {
                fLocAd.fullScreenContentCallback = null
                mInterstitial = null
            }
        }

        override fun internalLoad() {
            // The unit is chosen on every load, so debug mode applies to any load started after it
            // is turned on.
            InterstitialAd.load(activity,
                    if (mDebugMode) gTestInterstitialUnit else id,
                    AdRequest.Builder().build(),
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: InterstitialAd) {
                            super.onAdLoaded(ad)
                            mInterstitial = ad
                            // The callback is attached before loadCallbackDone reports readiness,
                            // so no show can start without it.
                            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdFailedToShowFullScreenContent(err: AdError?) {
                                    if (err != null) {
                                        showCallbackFail(err)
                                    } else {
                                        // A null error is replaced with a code-0 AdError, so
                                        // native code still gets a code and a description.
                                        showCallbackFail(AdError(0, "Unknown error", "unknown"))
                                    }
                                }

                                override fun onAdShowedFullScreenContent() {
                                    PlaybackStarted(this@RequestInterstitial)
                                }

                                override fun onAdDismissedFullScreenContent() {
                                    // DEFAULT_REWARD is non-null, so native code hears every
                                    // dismissed interstitial as rewarded.
                                    showCallbackDone(RewardItem.DEFAULT_REWARD)
                                }

                                override fun onAdImpression() {
                                    // impressions are not reported
                                }
                            }
                            loadCallbackDone()
                        }

                        // loadCallbackFail checks registration, so a failure arriving for a
                        // request already removed from the map is only logged.
                        override fun onAdFailedToLoad(err: LoadAdError) {
                            loadCallbackFail(err)
                            super.onAdFailedToLoad(err)
                        }
                    },
            )
        }

        override fun internalShow() {
            mInterstitial?.show(activity)
        }

        override fun internalHide() {
            // nothing to do
        }

        override fun internalValidate():Boolean {
            return true;
        }

        var mInterstitial: InterstitialAd? = null
    }

    /**
     * Built with canShowUnprepared false, like the interstitial, so it shows only from
     * READY_TO_SHOW.
     */
    private inner class RequestRewardedVideo: Request {
        constructor(id:String):super(Format.UNIT_REWARDED, id, false) {
        }

        override fun destroy() {
            mRewardedVideo = null
        }

        override fun internalLoad() {
            RewardedAd.load(activity,
                    if (mDebugMode) gTestRewardedVideoUnit else id,
                    AdRequest.Builder().build(),
                    object : RewardedAdLoadCallback() {
                        override fun onAdFailedToLoad(err: LoadAdError) {
                            super.onAdFailedToLoad(err)
                            loadCallbackFail(err)
                        }

                        override fun onAdLoaded(ad: RewardedAd) {
                            mRewardedVideo = ad
                            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdFailedToShowFullScreenContent(err: AdError?) {
                                    if (err != null) {
                                        showCallbackFail(err)
                                    } else {
                                        showCallbackFail(AdError(0, "Unknown error", "unknown"))
                                    }
                                }

                                override fun onAdShowedFullScreenContent() {
                                    PlaybackStarted(this@RequestRewardedVideo)
                                }

                                override fun onAdDismissedFullScreenContent() {
                                    // mReward stays null unless onUserEarnedReward fired, so a
                                    // video closed early is reported as not rewarded.
                                    if (mRewardedVideo != null) {
                                        showCallbackDone(mReward)
                                    }
                                }

                                override fun onAdImpression() {
                                    // impressions are not reported
                                }
                            }
                            loadCallbackDone()
                        }
                    },
            )
        }

        override fun internalShow() {
            // The listener only records the item; the result goes to native code when the ad is
            // dismissed.
            mRewardedVideo!!.show(activity, object : OnUserEarnedRewardListener {
                override fun onUserEarnedReward(rewardItem: RewardItem) {
                    mReward = rewardItem
                }
            })
        }

        override fun internalHide() {
        }

        override fun internalValidate():Boolean {
            return true;
        }

        /**
         * Written by the earned-reward listener and read on dismissal; null means no reward.
         */
        var mReward:RewardItem? = null;
        var mRewardedVideo: RewardedAd? = null

    }

    // base class with embedded state machine
    private abstract inner class Request
    {
        // canShowUnprepared lets show(true) start while the request is still LOADING; of the three
        // formats, only the banner passes true.
        constructor(fmt: Int, id:String, canShowUnprepared:Boolean) {
            this.format = fmt
            this.id = id
            mState = RequestState.READY_TO_LOAD
            mCanShowUnprepared = canShowUnprepared
        }

        // Only READY_TO_LOAD starts a load. A repeat precache while LOADING is only logged,
        // because the pending load will answer. While READY_TO_SHOW, the finished event is sent
        // again so the caller still gets an answer.
        fun load() {
            if (mState == RequestState.READY_TO_LOAD) {
                mState = RequestState.LOADING
                internalLoad()
            } else
            {
                Log.e(TAG, "trying to preload active ad")
                if (mState == RequestState.READY_TO_SHOW) {
                    PrecacheFinished(this) // already loaded, confirm preload
                }
            }
        }

        protected fun loadCallbackDone() {
            // READY_TO_LOAD is accepted as well as LOADING, so a banner whose view already holds
            // an ad can return to READY_TO_SHOW without a new network request. A callback arriving
            // while SHOWING only logs, so a later onAdLoaded on a visible banner does not change
            // state. A request no longer registered under its id (cancelled, terminated or
            // finished) reports nothing.
            if (mRequests[id] === this && (mState == RequestState.READY_TO_LOAD || mState == RequestState.LOADING)) {
                mState = RequestState.READY_TO_SHOW
                PrecacheFinished(this)
            } else {
                Log.e(TAG, "loading callback when ad is not loading")
            }
        }

        // Maps the SDK code to an ErrorType: NO_FILL gives ERROR_NO_FILL (20), INVALID_REQUEST
        // gives ERROR_FATAL (30), and any other code gives ERROR_NETWORK (10). PrecacheFailed then
        // destroys the request and removes it from the map.
        protected fun loadCallbackFail(error: LoadAdError) {
            if (mState != RequestState.LOADING || mRequests[id] !== this) {
                Log.e(TAG, "loading callback when ad is not loading")
            } else {
                var fErrorType = ErrorType.ERROR_NETWORK;
                when (error.code) {
                    AdRequest.ERROR_CODE_NO_FILL -> fErrorType = ErrorType.ERROR_NO_FILL
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> fErrorType = ErrorType.ERROR_FATAL
                }

                mState = RequestState.READY_TO_LOAD // reset state to loadable
                PrecacheFailed(this, error, fErrorType)
            }
        }

        // A request that is not ready is reported with finish false, so it stays registered. For
        // example, showing an interstitial while it is LOADING fails, but the pending load goes on
        // and can still succeed.
        fun show(showUnprepared : Boolean) {
            if (mState == RequestState.READY_TO_SHOW || (RequestState.LOADING == mState && showUnprepared && mCanShowUnprepared)) {
                mState = RequestState.SHOWING;
                internalShow();
            } else {
                PlaybackFailed(this, AdError(0, "not ready to show", "user error"), false)
            }
        }

        // The state drops to READY_TO_LOAD before PlaybackFinished removes the request, so a
        // repeated show callback on this object only logs instead of reporting twice.
        protected fun showCallbackDone(reward: RewardItem?) {
            if (mState != RequestState.SHOWING) {
                Log.e(TAG, "show callback when ad is not showing");
            } else {
                mState = RequestState.READY_TO_LOAD // reset state to loadable
                PlaybackFinished(this, reward)
            }
        }

        // Unlike the not-ready case in show(), this failure ends the request: it is destroyed and
        // removed from the map.
        protected fun showCallbackFail(error: AdError) {
            if (mState != RequestState.SHOWING) {
                Log.e(TAG, "show callback when ad is not showing");
            } else {
                mState = RequestState.READY_TO_LOAD // reset state to loadable
                PlaybackFailed(this, error, true)
            }
        }

        // Only a SHOWING request is passed on; of the three formats, only the banner ends playback
        // in internalHide.
        fun hide() {
            if (mState == RequestState.SHOWING) {
                internalHide()
            } else {
                Log.e(TAG, "trying to hide inactive ad")
            }
        }

        // Every subclass's internalValidate returns true, so this is true exactly in
        // READY_TO_SHOW.
        fun validate(): Boolean {
            if (mState == RequestState.READY_TO_SHOW) {
                return internalValidate()
            }

            return false
        }

        // This may run more than once for one request, since PlaybackFinished and nsAdMob_Cancel
        // both call it, so overrides must handle repeated calls.
        open fun destroy() {
        }

        protected abstract fun internalLoad()

        protected abstract fun internalShow()

        protected abstract fun internalHide()

        protected abstract fun internalValidate():Boolean

        val format:Int
        val id:String
        private var mState = RequestState.READY_TO_LOAD
        private val mCanShowUnprepared:Boolean
    }

    /**
     * The init callback only logs and the method returns true at once, so precache calls are not
     * held back until initialization completes.
     */
    fun nsAdMob_Init(): Boolean {
        MobileAds.initialize(activity
        ) { initializationStatus -> Log.v("NsAdMob", "Initialization done") }
        return true
    }


    /**
     * Every request is destroyed without any native callback, so pending loads and shows end
     * silently.
     */
    fun nsAdMob_Terminate() {
        for (fEntry in mRequests.values) {
            fEntry.destroy()
        }
        mRequests.clear()
    }


    /**
     * Debug mode can only be switched on; it applies to units chosen after this call.
     */
    fun nsAdMob_DebugMode() {
        mDebugMode = true
    }

    /**
     * Requests are kept one per id. An existing request of the same format is reused, so repeated
     * precaches go through load()'s state checks. A different format under the same id is logged
     * and nothing is loaded.
     */
    fun nsAdMob_PrecacheInterstitial(id: String) {
        var fReq = mRequests[id]
        if (fReq == null)
        {
            fReq = RequestInterstitial(id)
            mRequests[id] = fReq
        } else if (fReq !is RequestInterstitial) {
            Log.e(TAG, "ad type mismatch for id")
            return
        }

        fReq.load()
    }

    fun nsAdMob_PrecacheRewardedVideo(id: String) {
        var fReq = mRequests[id]
        if (fReq == null)
        {
            fReq = RequestRewardedVideo(id)
            mRequests[id] = fReq
        }
        else if (fReq !is RequestRewardedVideo) {
            Log.e(TAG, "ad type mismatch for id")
            return
        }

        fReq.load()
    }

    /**
     * Creating a RequestBanner here also builds its AdView and container and fixes the banner's
     * size.
     */
    fun nsAdMob_PrecacheBanner(id: String) {
        var fReq = mRequests[id]
        if (fReq == null)
        {
            fReq = RequestBanner(id)
            mRequests[id] = fReq
        }
        else if (fReq !is RequestBanner) {
            Log.e(TAG, "ad type mismatch for id")
            return
        }

        fReq.load()
    }

    /**
     * An unknown id is only logged, with no native callback. A known id that is not ready gets
     * PlaybackFailed instead.
     */
    fun nsAdMob_Show(id: String, showUnprepared: Boolean) {
        val fReq = mRequests[id]
        if (fReq != null) {
            fReq.show(showUnprepared)
        } else {
            Log.e(TAG, "ad id not found $id")
        }
    }

    /**
     * For a showing banner, hide() already finishes playback and removes the entry, so the later
     * remove does nothing. Full-screen formats have an empty internalHide, so cancelling one only
     * drops the request.
     */
    fun nsAdMob_Cancel(id: String)
    {
        val fReq = mRequests[id]
        if (fReq != null) {
            fReq.hide()
            fReq.destroy()
            mRequests.remove(id)
        } else {
            Log.e(TAG, "ad id not found $id")
        }
    }

    /**
     * A null or unknown id gives false; otherwise the result is the request's own validate().
     */
    fun nsAdMob_Validate(id: String?):Boolean
    {
        val fReq = mRequests[id]
        if (fReq != null) {
            return fReq.validate();
        }

        return false
    }

    override fun onResume() {
        // nothing to do
    }

    override fun onPause() {
        // nothing to do
    }

    override fun onDestroy() {
        nsAdMob_Terminate()
    }

    // precache finished
    private fun PrecacheFinished(req: Request) {
        nsAdMob_Native_OnPrecacheFinished(req.format, req.id)
    }

    // precache failed, details
    private fun PrecacheFailed(req: Request, error: LoadAdError, errorType: Int) {
        nsAdMob_Native_OnPrecacheFailed(req.format, req.id, error.code, error.toString(), errorType)
        req.destroy()
        mRequests.remove(req.id)
    }

    // ad display started
    private fun PlaybackStarted(req: Request) {
        nsAdMob_Native_OnPlaybackStart(req.format, req.id)
    }

    // ad display finished
    private fun PlaybackFinished(req: Request, reward: RewardItem?) {
        // Only whether a reward exists is forwarded; its type and amount are not.
        if (reward != null) {
            nsAdMob_Native_OnPlaybackFinished(req.format, req.id, true)
        } else {
            nsAdMob_Native_OnPlaybackFinished(req.format, req.id, false)
        }
        req.destroy()
        mRequests.remove(req.id)
    }

    // Ad display failed
    private fun PlaybackFailed(req: Request, error: AdError, finish: Boolean) {
        nsAdMob_Native_OnPlaybackFailed(req.format, req.id, error.code, error.toString())
        if (finish) {
            req.destroy()
            mRequests.remove(req.id)
        }
    }

    // Format: Format.UNIT_xxx
    private external fun nsAdMob_Native_OnAdClicked(format: Int, id: String)

    // Format: Format.UNIT_xxx
    private external fun nsAdMob_Native_OnPrecacheFinished(format: Int, id: String)

    // errorType: ErrorType.ERROR_xxx
    private external fun nsAdMob_Native_OnPrecacheFailed(format: Int, id: String, errorCode: Int, errorDesc: String, errorType: Int)

    // Format: Format.UNIT_xxx
    private external fun nsAdMob_Native_OnPlaybackStart(format: Int, id: String)

    // Format: Format.UNIT_xxx,        rewarded: true|false
    private external fun nsAdMob_Native_OnPlaybackFinished(format: Int, id: String, rewarded: Boolean)

    // Format: Format.UNIT_xxx
    private external fun nsAdMob_Native_OnPlaybackFailed(format: Int, id: String, errorCode: Int, errorDesc: String)

    /**
     * Keyed by ad id and shared by the entry points and the request callbacks. A load callback is
     * honoured only while its request is still the entry for its id.
     */
    private val mRequests = HashMap<String, Request>()
    /**
     * Read each time a request chooses its unit id.
     */
    private var mDebugMode:Boolean = false;
}
