/*
 * Bridges a native engine to the Yandex Mobile Ads SDK for rewarded video, interstitial and banner
 * ads, keeping one Request per ad unit id in mRequests. The engine calls nsYandexAds_Init, then a
 * Precache method per id, then nsYandexAds_Show, and nsYandexAds_Cancel or nsYandexAds_Terminate
 * to tear down. Each Request moves through RequestState, and SDK listener callbacks drive that
 * state through loadCallbackDone, loadCallbackFail, showCallbackDone and showCallbackFail. These
 * call the outer Precache and Playback helpers, which report to the native side through the
 * external functions. A failed load or a finished playback destroys the request and removes it
 * from the map, so the next precache builds a fresh one.
 */
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garbevel.nsengine.ActivitySlave
import com.garbevel.nsengine.Loader
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

/**
 * Builds its ads and views with the activity it gets from ActivitySlave, and tears down every
 * request when that activity is destroyed.
 */
class nsYandexAds : ActivitySlave() {

    // === advertisement formats ===
    object Format {
        /**
         * These values reach the native callbacks as the format argument, so they must match what
         * the native side expects.
         */
        const val UNIT_REWARDED = 0         // reward video (full screen)
        const val UNIT_INTERSTITIAL = 1     // interstitial ad (full screen)
        const val UNIT_BANNER = 2           // fixed size banner
    }

    // === result error types ===
    object ErrorType {
        /**
         * Passed to the native side as errorType on precache failure; ERROR_FATAL also serves as
         * the error code in the banner's showCallbackFail.
         */
        const val NO_ERROR = 0
        const val ERROR_NETWORK = 10        // a network related problem
        const val ERROR_NO_FILL = 20        // connected but no suitable offers were found
        const val ERROR_FATAL = 30          // internal error
    }

    /**
     * Normal order is READY_TO_LOAD, LOADING, READY_TO_SHOW, SHOWING and back to READY_TO_LOAD; a
     * failed load goes from LOADING straight back to READY_TO_LOAD.
     */
    enum class RequestState {
        READY_TO_LOAD,      // not yet loaded
        LOADING,            // currently loading
        READY_TO_SHOW,      // ready to show inside app immediately
        SHOWING             // currently showing
    }

    /**
     * Passes false for canShowUnprepared, so show only works once loading has finished.
     */
    private inner class RequestRewardedVideo(id: String) : Request(Format.UNIT_REWARDED, id, false) {
        private var mRewardedVideo : RewardedAd? = null

        override fun internalLoad()
        {
            mRewardedVideo = RewardedAd(activity).apply {
                // In debug mode the demo block id is used in place of the engine's id, which still
                // keys the request and native callbacks.
                setBlockId(if (mDebugMode) Id_Rewarded else this@RequestRewardedVideo.id)
                setRewardedAdEventListener(object : RewardedAdEventListener {

                    // Stays null if the ad is dismissed before onRewarded fires, in which case
                    // PlaybackFinished reports "none" and 0.
                    private var mReward : Reward? = null

                    override fun onAdLoaded() { loadCallbackDone() }
                    override fun onAdFailedToLoad(error: AdRequestError) { loadCallbackFail(error) }
                    override fun onAdShown() { PlaybackStarted(this@RequestRewardedVideo) }
                    override fun onAdDismissed() { showCallbackDone(mReward) }
                    override fun onRewarded(reward: Reward) { mReward = reward }
                    override fun onLeftApplication() { nsYandexAds_Native_OnAdClicked(format, id) }
                    override fun onImpression(data: ImpressionData?) { reportImpression(data) }
                    override fun onReturnedToApplication() {}
                })

                loadAd(AdRequest.Builder().build())
            }
        }

        /**
         * Reached only from READY_TO_SHOW, which only a finished internalLoad can set, so the ad
         * already exists here.
         */
        override fun internalShow() { mRewardedVideo!!.show() }
        override fun internalHide() {}
        override fun internalValidate(): Boolean { return true }

        /**
         * Removes the listener before destroying the ad, so no callback reaches a request that has
         * already left mRequests.
         */
        override fun destroy() {
            mRewardedVideo?.apply {
                setRewardedAdEventListener(null)
                destroy()
                mRewardedVideo = null
            }
        }
    }

    /**
     * Passes true for canShowUnprepared, so the banner can be shown while it is still loading.
     */
    private inner class RequestBanner(id: String) : Request(Format.UNIT_BANNER, id, true) {
        /**
         * Stays true after the first successful load, so a later internalLoad reports ready at
         * once without another ad request. destroy clears it along with the view.
         */
        internal var ready = false
        private var mView: BannerAdView? = null
        private var mCont: LinearLayout? = null

        /**
         * The view is built at construction, so a malformed id throws from fetchRequest's factory
         * before anything is stored in mRequests.
         */
        init { createView(id) }

        // Also called by internalLoad after destroy, as debug mode reloads the request.
        private fun createView(id: String) {
            val view = BannerAdView(activity).apply {
                setBannerAdEventListener(object : BannerAdEventListener {
                    override fun onAdLoaded() {
                        ready = true
                        loadCallbackDone() }
                    override fun onAdFailedToLoad(error: AdRequestError) { loadCallbackFail(error) }
                    override fun onLeftApplication() { nsYandexAds_Native_OnAdClicked(format, id) }
                    override fun onReturnedToApplication() {}
                    override fun onImpression(data: ImpressionData?) { reportImpression(data) }
                })

                // parsing config string: <width>x<height>.<id>
                val cfg = (if (mDebugMode) Id_Banner_320x50 else id).split(".")
                val dim = cfg[0].split("x")
                setAdSize(AdSize(dim[0].toInt(), dim[1].toInt()))
                setBlockId(cfg[1])
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // Kept hidden until internalShow makes it visible.
                visibility = View.GONE
            }

            // The container fills the content area when it is added, so this gravity puts the
            // banner at the bottom and centred horizontally.
            mCont = LinearLayout(activity).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                addView(view)
            }

            mView = view
        }

        override fun internalLoad()
        {
            if (mView == null)
                createView(id)
            if (ready)
                loadCallbackDone()
            else
                mView?.loadAd(AdRequest.Builder().build())
        }

        override fun internalShow()
        {
            if (mView != null)
            {
                PlaybackStarted(this@RequestBanner)
                mView!!.visibility = View.VISIBLE
                // The container is added again on every show; internalHide and destroy detach it
                // from its parent, so it never has two parents.
                activity.addContentView(mCont, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT ))
            } else
                showCallbackFail(ErrorType.ERROR_FATAL, "Failed to create banner view", true);
        }

        /**
         * Only the banner has anything to undo on hide; the full-screen formats leave internalHide
         * empty.
         */
        override fun internalHide() {
            mView?.visibility = View.GONE
            (mCont?.parent as? ViewGroup)?.removeView(mCont)
            // Finishing playback destroys the request and removes it from mRequests. destroy
            // clears ready, so a request that is gone is not reported ready again.
            showCallbackDone(null)
            if (ready)
                loadCallbackDone();
        }

        override fun internalValidate(): Boolean { return true }

        /**
         * Detaches the container first, then the view, then the listener, and then destroys the
         * view; leaving mView null makes the next internalLoad rebuild it.
         */
        override fun destroy() {
            if (mView != null) {
                (mCont?.parent as? ViewGroup)?.removeView(mCont)
                mCont?.removeView(mView)
                mCont = null

                mView?.setBannerAdEventListener(null)
                mView?.destroy()
                mView = null
                ready = false
            }
        }

    }

    private inner class RequestInterstitial(id: String)
        : Request(Format.UNIT_INTERSTITIAL, id, false) {

        /**
         * Created at construction; internalLoad reuses it, or makes a new one after destroy has
         * cleared it.
         */
        private var mInterstitial : InterstitialAd? = InterstitialAd(activity)
        override fun internalLoad() {
            mInterstitial = (mInterstitial ?: InterstitialAd(activity)).apply {
                setBlockId(if (mDebugMode) Id_interstitial_video else this@RequestInterstitial.id)
                setInterstitialAdEventListener(object : InterstitialAdEventListener {
                    override fun onAdLoaded() { loadCallbackDone() }
                    override fun onAdFailedToLoad(error: AdRequestError) { loadCallbackFail(error) }
                    override fun onAdShown() { PlaybackStarted(this@RequestInterstitial) }
                    // On dismissal a fixed reward with amount 1 is passed on, so the native side
                    // gets a typed reward rather than "none" for interstitials.
                    override fun onAdDismissed() { showCallbackDone(object : Reward {
                        override fun getAmount(): Int = 1
                        override fun getType(): String = "default-intersitital" }) }
                    override fun onLeftApplication() { nsYandexAds_Native_OnAdClicked(format, id) }
                    override fun onReturnedToApplication() {}
                    override fun onImpression(data: ImpressionData?) { reportImpression(data) }
                })
                loadAd(AdRequest.Builder().build())
            }
        }

        /**
         * The safe call means a cleared ad is a silent no-op, and then no callback moves the
         * request out of SHOWING.
         */
        override fun internalShow() { mInterstitial?.show() }
        override fun internalHide() {}
        override fun internalValidate(): Boolean { return true }
        override fun destroy() {
            mInterstitial?.apply {
                setInterstitialAdEventListener(null)
                destroy()
                mInterstitial = null
            }
        }
    }

    /**
     * Holds the state machine shared by all formats; subclasses only provide the SDK calls behind
     * the internal methods.
     */
    private abstract inner class Request(
            val format: Int,
            val id: String,
            canShowUnprepared: Boolean) {
        private var mState = RequestState.READY_TO_LOAD
        private val mCanShowUnprepared = canShowUnprepared

        /**
         * A call in any other state does not start a second load; if the ad is already loaded the
         * precache-finished callback is sent again, so the caller still gets an answer.
         */
        fun load() {
            if (mState == RequestState.READY_TO_LOAD) {
                mState = RequestState.LOADING
                internalLoad()
            } else {
                Log.e(TAG, "trying to preload active ad")
                if (mState == RequestState.READY_TO_SHOW)
                    PrecacheFinished(this)
            }
        }

        protected fun loadCallbackDone() {
            // READY_TO_LOAD is accepted as well as LOADING for internalHide's ready report, which
            // does not come, as finishing playback destroys the banner and clears ready.
            if (mState != RequestState.READY_TO_LOAD && mState != RequestState.LOADING) {
                Log.e(TAG, "loading callback when ad is not loading")
                return        }
            mState = RequestState.READY_TO_SHOW
            PrecacheFinished(this)
        }

        /**
         * Setting the state before PrecacheFailed matters little, since that call destroys the
         * request and drops it from the map.
         */
        protected fun loadCallbackFail(error: AdRequestError) {
            if (mState != RequestState.LOADING) {
                Log.e(TAG, "loading callback when ad is not loading")
                return        }
            // For example, code 4 becomes ERROR_NO_FILL and code 3 becomes ERROR_NETWORK, and
            // every other code becomes ERROR_FATAL.
            val errorType = when (error.code) {
                4 -> ErrorType.ERROR_NO_FILL
                3 -> ErrorType.ERROR_NETWORK
                0, 1, 2 -> ErrorType.ERROR_FATAL
                else -> ErrorType.ERROR_FATAL
            }
            Loader.get().Log(RuntimeException(error.toString()))
            mState = RequestState.READY_TO_LOAD
            PrecacheFailed(this, error, errorType)
        }

        /**
         * For example, a banner still LOADING with showUnprepared true goes to SHOWING, while a
         * rewarded ad still LOADING gets PlaybackFailed with final false and stays in the map to
         * finish loading.
         */
        fun show(showUnprepared: Boolean) {
            if (mState == RequestState.READY_TO_SHOW ||
                (mState == RequestState.LOADING && showUnprepared && mCanShowUnprepared)) {
                mState = RequestState.SHOWING
                internalShow()
            } else
                PlaybackFailed(this, AdRequestError(0, "not ready to show"), false);
        }

        /**
         * Returning to READY_TO_LOAD has little lasting effect, because PlaybackFinished then
         * destroys the request and removes it.
         */
        protected fun showCallbackDone(reward: Reward?) {
            if (mState != RequestState.SHOWING) {
                Log.e(TAG, "show callback when ad is not showing")
                return        }
            mState = RequestState.READY_TO_LOAD
            PlaybackFinished(this, reward)
        }

        /**
         * final decides whether PlaybackFailed destroys the request and removes it, or leaves it
         * in the map.
         */
        protected fun showCallbackFail(errorType: Int, errorDsc: String, final: Boolean) {
            if (mState != RequestState.SHOWING) {
                Log.e(TAG, "show callback when ad is not showing")
                return        }
            mState = RequestState.READY_TO_LOAD
            PlaybackFailed(this, AdRequestError(errorType, errorDsc), final)
        }

        /**
         * For the full-screen formats internalHide does nothing, so the state stays SHOWING;
         * nsYandexAds_Cancel then destroys the request anyway.
         */
        fun hide() {
            if (mState == RequestState.SHOWING) {
                internalHide()
            } else
                Log.e(TAG, "trying to hide inactive ad")
        }

        /**
         * False unless the ad is loaded; while loading or showing it never asks the subclass.
         */
        fun validate(): Boolean {
            return if (mState == RequestState.READY_TO_SHOW) internalValidate() else false
        }

        abstract protected fun internalLoad()
        abstract protected fun internalShow()
        abstract protected fun internalHide()
        abstract protected fun internalValidate(): Boolean

        /**
         * Resetting the state first lets load get past its READY_TO_LOAD guard; destroy then load
         * reloads with the debug ids, and a showing request is left alone.
         */
        fun setDebug() {
            if (mState != RequestState.SHOWING) {
                mState = RequestState.READY_TO_LOAD
                destroy()
                load()
            }
        }

        /**
         * The base version does nothing; each subclass overrides it to release its SDK objects.
         */
        open fun destroy() {}

        /**
         * The raw impression data is logged and also passed on to the native side; a null value is
         * only logged as an error.
         */
        fun reportImpression(impressionData : ImpressionData?)
        {
            if (impressionData == null) {
                Log.v(TAG, "Impression data is null!")
                Loader.get().Log(RuntimeException("Impression data is null!"))
            } else {
                val impressionInfo = "Received impression data: " + impressionData.rawData
                Log.v(TAG, impressionInfo)
                Loader.get().Log(Log.VERBOSE, impressionInfo)

                nsYandexAds_Native_OnImpression(format, id, impressionData.rawData)
            }
        }
    }

    /**
     * Read by each subclass at load time, so only loads started after the switch use the demo ids;
     * once set it is never cleared.
     */
    private var mDebugMode = false

    /**
     * Keyed by ad unit id alone, so one id can belong to only one format at a time.
     */
    private val mRequests = HashMap<String, Request>()

    /**
     * Returns true at once without waiting for the SDK; the completion listener only writes a log
     * line.
     */
    fun nsYandexAds_Init(): Boolean {

        MobileAds.initialize(activity, object : InitializationListener {
            override fun onInitializationCompleted() {
                Log.d(TAG, "SDK initialized")
            }
        })
        return true
    }

    /**
     * Destroys every request before clearing the map, so no SDK object keeps its listener.
     */
    fun nsYandexAds_Terminate()
    {
        for( req in mRequests.values ) {
            req.destroy()
        }
        mRequests.clear()
    }

    /**
     * Runs only on the first call; it switches on the SDK's debug aids and reloads every request
     * that is not showing.
     */
    fun nsYandexAds_DebugMode(){
        if(!mDebugMode){
            mDebugMode=true;
            // configure debug mode
            MobileAds.enableDebugErrorIndicator( true )
            MobileAds.enableLogging( true )
            for (req in mRequests.values) {
                req.setDebug()
            }
        }
    }

    /**
     * Returns the stored request if its type matches and null if it does not, for example when a
     * banner id is precached after the same id was used for an interstitial; otherwise it builds a
     * new request and stores it.
     */
    private inline fun <reified T: Request> fetchRequest(id: String, fact: (String) -> T ): T? {
        var ref: Request? = mRequests[id]

        if (ref != null)
            if (ref is T)
                return ref
            else {
                Log.e(TAG, "ad type mismatch for id ${id}")
                return null
            }

        ref = fact(id)
        mRequests[id] = ref
        // The cast always succeeds, because ref was just built by the factory for T.
        return ref as T
    }

    fun nsYandexAds_PrecacheInterstitial(id: String) {
        val req = fetchRequest(id, { RequestInterstitial(it) } )
        req?.load()
    }

    fun nsYandexAds_PrecacheRewardedVideo(id: String) {
        val req = fetchRequest(id, { RequestRewardedVideo(it) } )
        req?.load()
    }

    fun nsYandexAds_PrecacheBanner(id: String) {
        val req = fetchRequest(id, { RequestBanner(it) } )
        req?.load()
    }

    /**
     * Any exception thrown while showing is logged here and not passed back to the caller.
     */
    fun nsYandexAds_Show(id: String, showUnprepared: Boolean) {
        try {
            val req = mRequests[id]
            if (req != null)
                req.show(showUnprepared)
            else
                Log.e(TAG, "ad id not found ${id}")
        } catch (ex: Throwable) {
            Log.e(TAG, "Failed to show ad due to exception ${ex}")
        }
    }

    /**
     * Hides, destroys and removes the request in that order, so a banner leaves the screen before
     * its view is released.
     */
    fun nsYandexAds_Cancel(id: String) {
        val req = mRequests[id]
        if (req != null) {
            req.hide()
            req.destroy()
            mRequests.remove(id)
        } else
            Log.e(TAG, "ad id not found ${id}")
    }

    /**
     * An unknown id counts as not valid.
     */
    fun nsYandexAds_Validate(id: String): Boolean {
        return mRequests[id]?.validate() ?: false
    }

    override fun onPause() { }
    override fun onResume() { }
    /**
     * Lets the activity's destruction release every ad through nsYandexAds_Terminate.
     */
    override fun onDestroy() { nsYandexAds_Terminate() }

    private fun PrecacheFinished(req: Request) {
        nsYandexAds_Native_OnPrecacheFinished(req.format, req.id)
    }

    /**
     * The native side is told before the request is destroyed, so the format and id passed to it
     * are still those of a live request.
     */
    private fun PrecacheFailed(req: Request, error: AdRequestError, errorType: Int) {
        nsYandexAds_Native_OnPrecacheFailed(req.format, req.id, error.code, error.description, errorType)
        req.destroy()
        mRequests.remove(req.id)
    }

    private fun PlaybackStarted(req: Request) {
        nsYandexAds_Native_OnPlaybackStart(req.format, req.id)
    }

    /**
     * Without a reward the native side gets type "none" and amount 0.
     */
    private fun PlaybackFinished(req: Request, reward: Reward?) {
        if (reward != null)
            nsYandexAds_Native_OnPlaybackFinished(req.format, req.id, reward.type, reward.amount)
        else
            nsYandexAds_Native_OnPlaybackFinished(req.format, req.id, "none", 0)
        req.destroy()
        mRequests.remove(req.id)
    }

    /**
     * A non-final failure, such as an early show, keeps the request so it can still load and be
     * shown later.
     */
    private fun PlaybackFailed(req: Request, error: AdRequestError, final: Boolean) {
        nsYandexAds_Native_OnPlaybackFailed(req.format, req.id, error.code, error.toString())
        if (final) {
            req.destroy()
            mRequests.remove(req.id)
        }
    }

    /**
     * These are bound at run time to native functions named after this class and method, and the
     * listeners call them from the SDK callbacks.
     */
    private external fun nsYandexAds_Native_OnPrecacheFinished(format: Int, id: String)
    private external fun nsYandexAds_Native_OnPrecacheFailed(format: Int, id: String, errorCode: Int, errorDesc: String, errorType: Int)
    private external fun nsYandexAds_Native_OnPlaybackStart(format: Int, id: String)
    private external fun nsYandexAds_Native_OnPlaybackFinished(format: Int, id: String, rewardType: String, rewardAmount: Int)
    private external fun nsYandexAds_Native_OnPlaybackFailed(format: Int, id: String, errorCode: Int, errorDesc: String)
    private external fun nsYandexAds_Native_OnAdClicked(format: Int, id: String)
    private external fun nsYandexAds_Native_OnImpression(format: Int, id: String, impressionData: String)

    /**
     * The demo block ids that debug mode puts in place of the engine's ids; the banner id uses the
     * same <width>x<height>.<id> form that createView parses.
     */
    companion object {
        private const val TAG = "nsYandexAds"

        private const val Id_interstitial_video = "R-M-DEMO-video-interstitial"
        private const val Id_Rewarded = "R-M-DEMO-rewarded-client-side-rtb"
        private const val Id_Banner_320x50 = "320x50.R-M-DEMO-320x50"
    }
}
