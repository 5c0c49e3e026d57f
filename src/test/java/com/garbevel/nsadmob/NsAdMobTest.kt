/*
 * Robolectric tests for NsAdMob's engine calls, each on a fresh NSEActivity and plug-in with an
 * empty log. Loads and shows complete when the main looper is drained, and results are read under
 * the NativeEngine tag as nsAdMob_Native_ lines whose first value gives the format: banners 2,
 * interstitials 1 and rewarded ads 0. Banners are checked through the views they add to the
 * activity's content view.
 */
package com.garbevel.nsadmob

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.garbevel.nsengine.NSEActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NsAdMobTest {
    private val B = "ca-app-pub-1/1"
    private val I = "ca-app-pub-1/2"
    /**
     * Separate unit ids for banner, interstitial and rewarded ads; an id such as bad fails to
     * load.
     */
    private val R = "ca-app-pub-1/3"
    private lateinit var controller: ActivityController<NSEActivity>
    private lateinit var ad: NsAdMob

    @Before
    fun start() {
        controller = Robolectric.buildActivity(NSEActivity::class.java).setup()
        idle()
        ad = NsAdMob()
        // Clears the log so activity startup output never reaches native().
        ShadowLog.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun native() = ShadowLog.getLogsForTag("NativeEngine").map { it.msg }
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
    private fun content() = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
    /**
     * Loads each interstitial, then clears the log so the test sees only what follows the load.
     */
    private fun cached(vararg ids: String) { ids.forEach { ad.nsAdMob_PrecacheInterstitial(it) }; idle(); ShadowLog.clear() }
    private fun shownBanner(): View {
        ad.nsAdMob_PrecacheBanner(B); idle(); ad.nsAdMob_Show(B, false)
        // The banner view sits inside a container that is the content view's first child.
        return (content().getChildAt(0) as ViewGroup).getChildAt(0)
    }

    @Test
    fun init() {
        assertTrue(ad.nsAdMob_Init())
        idle()
        // Init returns true at once; the done line is logged under NsAdMob only after idle.
        assertEquals(listOf("Initialization done"), logs("NsAdMob"))
    }

    @Test
    fun precacheEachFormat() {
        ad.nsAdMob_PrecacheBanner(B); ad.nsAdMob_PrecacheInterstitial(I); ad.nsAdMob_PrecacheRewardedVideo(R)
        idle()
        // Results arrive in request order, one per format.
        assertEquals(listOf("nsAdMob_Native_OnPrecacheFinished(2, $B)", "nsAdMob_Native_OnPrecacheFinished(1, $I)",
            "nsAdMob_Native_OnPrecacheFinished(0, $R)"), native())
    }

    @Test
    fun showBannerAttachesItAndReportsClicks() {
        val view = shownBanner()
        assertEquals(View.VISIBLE, view.visibility)
        // A click on the banner view reports OnAdClicked after OnPlaybackStart.
        view.performClick()
        assertEquals(listOf("nsAdMob_Native_OnPrecacheFinished(2, $B)", "nsAdMob_Native_OnPlaybackStart(2, $B)",
            "nsAdMob_Native_OnAdClicked(2, $B)"), native())
    }

    @Test
    fun showFullScreenAdsStartAndFinishRewarded() {
        ad.nsAdMob_PrecacheRewardedVideo(R); cached(I)
        // Both full-screen ads are shown before idle; each then reports start and finish with
        // true.
        ad.nsAdMob_Show(I, false); ad.nsAdMob_Show(R, false)
        idle()
        assertEquals(listOf("nsAdMob_Native_OnPlaybackStart(1, $I)", "nsAdMob_Native_OnPlaybackFinished(1, $I, true)",
            "nsAdMob_Native_OnPlaybackStart(0, $R)", "nsAdMob_Native_OnPlaybackFinished(0, $R, true)"), native())
    }

    @Test
    fun cancelShownBannerFinishesUnrewardedAndDetaches() {
        shownBanner()
        // Cancel on a shown banner reports an unrewarded finish, false, removes its view and makes
        // its id invalid.
        ad.nsAdMob_Cancel(B)
        assertEquals(listOf("nsAdMob_Native_OnPrecacheFinished(2, $B)", "nsAdMob_Native_OnPlaybackStart(2, $B)",
            "nsAdMob_Native_OnPlaybackFinished(2, $B, false)"), native())
        assertEquals(0, content().childCount)
        assertFalse(ad.nsAdMob_Validate(B))
    }

    @Test
    fun loadsEndedByCancelOrTerminateReportNothing() {
        ad.nsAdMob_PrecacheInterstitial(I); ad.nsAdMob_PrecacheRewardedVideo(R)
        ad.nsAdMob_Cancel(I); ad.nsAdMob_Terminate()
        // The cancelled load's failure leaves the newer request under the same id alone.
        ad.nsAdMob_PrecacheInterstitial("bad"); ad.nsAdMob_Cancel("bad"); ad.nsAdMob_PrecacheInterstitial("bad")
        idle()
        // The single expected line is the newest bad request's failure; the cancelled and
        // terminated loads report nothing.
        assertEquals(1, native().size)
        assertFalse(ad.nsAdMob_Validate(I) || ad.nsAdMob_Validate(R))
    }

    @Test
    fun validateOnlyReadyAds() {
        assertFalse(ad.nsAdMob_Validate(I))
        cached(I)
        assertTrue(ad.nsAdMob_Validate(I))
        // A null id is accepted and is simply not valid.
        assertFalse(ad.nsAdMob_Validate(null))
        ad.nsAdMob_Show(I, false)
        // Showing an interstitial uses it up, so its id is no longer valid.
        assertFalse(ad.nsAdMob_Validate(I))
    }

    @Test
    fun debugModeLoadsTestUnitsUnderCallersIds() {
        // Ids b, i and r would fail like bad; in debug mode they load, and results still carry the
        // caller's ids.
        ad.nsAdMob_DebugMode()
        ad.nsAdMob_PrecacheBanner("b"); ad.nsAdMob_PrecacheInterstitial("i"); ad.nsAdMob_PrecacheRewardedVideo("r")
        idle()
        assertEquals(listOf("nsAdMob_Native_OnPrecacheFinished(2, b)", "nsAdMob_Native_OnPrecacheFinished(1, i)",
            "nsAdMob_Native_OnPrecacheFinished(0, r)"), native())
    }

    @Test
    fun terminateAndActivityDestroyDropAllAds() {
        shownBanner(); cached(I)
        ad.nsAdMob_Terminate()
        assertEquals(0, content().childCount)
        ad.nsAdMob_Show(I, false)
        // Terminate dropped the cached interstitial, so Show reports nothing at all.
        assertEquals(listOf<String>(), native())
        cached(I)
        // Destroying the activity also drops a cached ad.
        controller.pause().stop().destroy()
        assertFalse(ad.nsAdMob_Validate(I))
    }

    @Test
    fun invalidUnitFailsFatallyAndDropsRequest() {
        ad.nsAdMob_PrecacheInterstitial("bad"); idle()
        ad.nsAdMob_PrecacheBanner("bad"); idle()
        val err = "{ \"Code\": 1, \"Message\": \"Invalid ad unit id: bad\", \"Domain\": \"com.google.android.gms.ads\" }"
        // Each format reports its own failure line carrying the same error JSON.
        assertEquals(listOf("nsAdMob_Native_OnPrecacheFailed(1, bad, 1, $err, 30)",
            "nsAdMob_Native_OnPrecacheFailed(2, bad, 1, $err, 30)"), native())
    }

    @Test
    fun showBeforeReadyFailsAndKeepsRequest() {
        ad.nsAdMob_PrecacheInterstitial(I)
        // Show during a pending load reports OnPlaybackFailed with code 0 at once; the load still
        // finishes and the id stays valid.
        ad.nsAdMob_Show(I, true)
        idle()
        assertEquals(listOf("nsAdMob_Native_OnPlaybackFailed(1, $I, 0, { \"Code\": 0, \"Message\": \"not ready to show\", " +
            "\"Domain\": \"user error\" })", "nsAdMob_Native_OnPrecacheFinished(1, $I)"), native())
        assertTrue(ad.nsAdMob_Validate(I))
    }

    @Test
    fun oneIdInTwoFormatsSendsNothing() {
        cached(I)
        ad.nsAdMob_PrecacheBanner(I); ad.nsAdMob_PrecacheRewardedVideo(I)
        idle()
        assertEquals(listOf<String>(), native())
        // An id already cached as an interstitial is refused in the other formats: each attempt
        // logs a mismatch under nsAdMob and sends nothing to the engine.
        assertEquals(listOf("ad type mismatch for id", "ad type mismatch for id"), logs("nsAdMob"))
    }
}
