/*
 * Tests that drive nsYandexAds inside a fresh NSEActivity created in the @Before method, with ads
 * keyed by block id. run() executes the main looper, then returns and clears every "NativeEngine"
 * message. requests() reads the private mRequests map, and banner() searches the view tree for the
 * shown banner. The first callback number marks the format: 0 rewarded, 1 interstitial, 2 banner.
 */
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import com.garbevel.nsengine.NSEActivity
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class nsYandexAdsTest {
    private lateinit var c: ActivityController<NSEActivity>
    private lateinit var y: nsYandexAds

    @Before fun start() {
        c = Robolectric.buildActivity(NSEActivity::class.java).setup()
        y = nsYandexAds()
        // Discards anything logged while the activity was being set up.
        run()
    }

    /** Runs the main looper; returns and clears what reached the native stand-in. */
    private fun run(): List<String> {
        shadowOf(getMainLooper()).idle()
        return ShadowLog.getLogsForTag("NativeEngine").map { it.msg }.also { ShadowLog.clear() }
    }

    /**
     * Only fields declared on the object's own runtime class are found, not inherited ones.
     */
    private fun get(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    private fun requests() = get(y, "mRequests") as Map<*, *>
    /**
     * Depth-first over children in order, returning the first BannerAdView found or null.
     */
    private fun banner(v: View): BannerAdView? = v as? BannerAdView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { banner(g.getChildAt(it)) } }

    @Test fun initStartsTheSdk() {
        assertTrue(y.nsYandexAds_Init())
        shadowOf(getMainLooper()).idle()
        // The "SDK initialized" log appears only after the looper has run.
        assertTrue(ShadowLog.getLogsForTag("nsYandexAds").any { it.msg == "SDK initialized" })
    }

    @Test fun precacheLoadsEachFormatAndValidates() {
        y.nsYandexAds_PrecacheBanner("320x50.B")
        y.nsYandexAds_PrecacheInterstitial("I")
        y.nsYandexAds_PrecacheRewardedVideo("R")
        // Loading completes only when the looper runs, so "I" is not yet valid here.
        assertFalse(y.nsYandexAds_Validate("I"))
        assertEquals(listOf("nsYandexAds_Native_OnPrecacheFinished(2, 320x50.B)",
            "nsYandexAds_Native_OnPrecacheFinished(1, I)", "nsYandexAds_Native_OnPrecacheFinished(0, R)"), run())
        // After loading, all three ids validate, and the unknown "X" does not.
        assertEquals(listOf(true, true, true, false), listOf("320x50.B", "I", "R", "X").map { y.nsYandexAds_Validate(it) })
    }

    @Test fun showFullscreenReportsImpressionAndReward() {
        y.nsYandexAds_PrecacheRewardedVideo("R")
        y.nsYandexAds_PrecacheInterstitial("I")
        run()
        y.nsYandexAds_Show("R", false)
        y.nsYandexAds_Show("I", false)
        // Both shows run before the looper; rewarded reports coins and 10, interstitial a fixed
        // reward name and 1, each after an impression with its block_id.
        assertEquals(listOf("nsYandexAds_Native_OnPlaybackStart(0, R)",
            "nsYandexAds_Native_OnImpression(0, R, {\"block_id\":\"R\"})",
            "nsYandexAds_Native_OnPlaybackFinished(0, R, coins, 10)",
            "nsYandexAds_Native_OnPlaybackStart(1, I)",
            "nsYandexAds_Native_OnImpression(1, I, {\"block_id\":\"I\"})",
            "nsYandexAds_Native_OnPlaybackFinished(1, I, default-intersitital, 1)"), run())
        // A shown ad no longer validates.
        assertFalse(y.nsYandexAds_Validate("R"))
    }

    @Test fun bannerShowsClicksAndCancelHidesIt() {
        y.nsYandexAds_PrecacheBanner("320x50.B")
        run()
        y.nsYandexAds_Show("320x50.B", false)
        // banner() searches from the decor view so the banner is found wherever it was attached.
        val view = banner(c.get().window.decorView)!!
        assertEquals(View.VISIBLE, view.visibility)
        view.performClick()
        assertEquals(listOf("nsYandexAds_Native_OnPlaybackStart(2, 320x50.B)",
            "nsYandexAds_Native_OnAdClicked(2, 320x50.B)"), run())
        y.nsYandexAds_Cancel("320x50.B")
        // Cancel removes the banner from the tree, not just hides it, and reports "none, 0".
        assertNull(banner(c.get().window.decorView))
        assertEquals(listOf("nsYandexAds_Native_OnPlaybackFinished(2, 320x50.B, none, 0)"), run())
    }

    @Test fun debugModeReloadsExistingRequestsWithDemoIds() {
        y.nsYandexAds_PrecacheInterstitial("I")
        y.nsYandexAds_PrecacheRewardedVideo("R")
        run()
        // Queued without running the looper, so DebugMode meets the banner request still loading.
        y.nsYandexAds_PrecacheBanner("320x50.B")
        y.nsYandexAds_DebugMode()
        // DebugMode reloads all three existing requests, each reporting a finish.
        assertEquals(3, run().count { it.startsWith("nsYandexAds_Native_OnPrecacheFinished") })
        y.nsYandexAds_Show("320x50.B", false)
        // Id "320x50.B" reloads as block id "R-M-DEMO-320x50".
        assertEquals("R-M-DEMO-320x50", get(banner(c.get().window.decorView)!!, "blockId"))
        y.nsYandexAds_Show("I", false)
        y.nsYandexAds_Show("R", false)
        val out = run()
        assertTrue(out.contains("nsYandexAds_Native_OnImpression(1, I, {\"block_id\":\"R-M-DEMO-video-interstitial\"})"))
        assertTrue(out.contains("nsYandexAds_Native_OnImpression(0, R, {\"block_id\":\"R-M-DEMO-rewarded-client-side-rtb\"})"))
    }

    @Test fun terminateAndActivityDestroyDropAllRequests() {
        y.nsYandexAds_PrecacheInterstitial("I")
        y.nsYandexAds_Terminate()
        // Terminating right after a precache lets nothing reach native.
        assertEquals(emptyList<String>(), run())
        y.nsYandexAds_PrecacheRewardedVideo("R")
        run()
        c.pause().stop().destroy()
        // Destroying the activity empties mRequests.
        assertTrue(requests().isEmpty())
    }

    @Test fun loadErrorsMapByCodeAndDropTheRequest() {
        for (code in listOf(4, 3)) {
            y.nsYandexAds_PrecacheInterstitial("I")
            // Each pass starts a new request and fails it through the ad's private listener.
            val ad = get(requests()["I"]!!, "mInterstitial")!!
            (get(ad, "listener") as InterstitialAdEventListener).onAdFailedToLoad(AdRequestError(code, "e"))
        }
        y.nsYandexAds_PrecacheRewardedVideo("")
        // Code 4 ends with 20 and code 3 with 10, while an empty block id fails with code 2 and 30
        // without loading.
        assertEquals(listOf("nsYandexAds_Native_OnPrecacheFailed(1, I, 4, e, 20)",
            "nsYandexAds_Native_OnPrecacheFailed(1, I, 3, e, 10)",
            "nsYandexAds_Native_OnPrecacheFailed(0, , 2, Empty block id, 30)"), run())
        // Every failed request is removed from the map.
        assertTrue(requests().isEmpty())
    }

    @Test fun showWhenNotReadyFailsAndKeepsRequest_otherFormatIdSendsNothing() {
        y.nsYandexAds_PrecacheInterstitial("320x50.I")
        // A show before loading finishes fails with code 0 but keeps the request.
        y.nsYandexAds_Show("320x50.I", false)
        // Reusing the id for another format logs a mismatch and sends nothing, while the
        // interstitial still loads and validates.
        y.nsYandexAds_PrecacheBanner("320x50.I")
        assertTrue(ShadowLog.getLogsForTag("nsYandexAds").any { it.msg == "ad type mismatch for id 320x50.I" })
        assertEquals(listOf("nsYandexAds_Native_OnPlaybackFailed(1, 320x50.I, 0, AdRequestError(code: 0, description: not ready to show))",
            "nsYandexAds_Native_OnPrecacheFinished(1, 320x50.I)"), run())
        assertTrue(y.nsYandexAds_Validate("320x50.I"))
    }
}
