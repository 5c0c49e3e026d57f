/*
 * Tests OmTracker.OmSessionHelper through a minimal Tracker that passes itself to each helper
 * call, checking results through the library's members and the Registry, TreeWalker and WeakView
 * aliases. Each test builds sessions on WebViews of a started NSEActivity. The After step ends
 * every session still in Registry.c.a so none carries into the next test. Helper errors are read
 * from the log tag that DraraTixLog uses.
 */
package com.draratix.android.sdk.om

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.tracking.VideoEvents
import com.garbevel.nsengine.NSEActivity
import com.iab.omid.library.jungroup.adsession.b
import com.iab.omid.library.jungroup.adsession.g
import com.iab.omid.library.jungroup.adsession.l
import com.iab.omid.library.jungroup.publisher.a_2.a_3
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import com.iab.omid.library.jungroup.b.a_2 as Registry
import com.iab.omid.library.jungroup.walking.b as TreeWalker
import com.iab.omid.library.jungroup.e.a_2 as WeakView

@RunWith(RobolectricTestRunner::class)
class OmSessionHelperTest {
    /** A caller's tracker that hands itself to the helper. */
    class Tracker(override var adSession: b?) : OmTracker {
        override fun endSession() = OmTracker.OmSessionHelper.endSession(this)
        override fun clearObstructions() = OmTracker.OmSessionHelper.clearObstructions(this)
        /**
         * Returns an empty VideoEvents; these tests never use the duration.
         */
        override fun createVideoEvents(duration: Float) = VideoEvents()
        override fun removeObstruction(friendlyObstruction: View) = OmTracker.OmSessionHelper.removeObstruction(this, friendlyObstruction)
        /**
         * reason is not passed on: the helper's addObstruction takes only the view and purpose.
         */
        override fun addObstruction(friendlyObstruction: View, purpose: g, reason: String?) = OmTracker.OmSessionHelper.addObstruction(this, friendlyObstruction, purpose)
        override fun setAdView(adView: View) = OmTracker.OmSessionHelper.setAdView(this, adView)
    }

    private lateinit var activity: Activity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(NSEActivity::class.java).setup().get()
    }

    @After
    fun endAll() = Registry.c.a.toList().forEach { Tracker(it).endSession() }

    private fun session() = l(WebView(activity))

    @Test
    fun addObstructionRegistersOneAndLogsSessionError() {
        val s = session()
        val overlay = View(activity)
        Tracker(s).addObstruction(overlay, g.CLOSE_AD, null)
        // One call is expected to leave exactly one entry in s.c, wrapping the overlay itself.
        assertEquals(1, s.c.size)
        assertSame(overlay, s.c[0].get())

        val failing = object : l(WebView(activity)) {
            // A session whose a(view, purpose, reason) throws shows that the helper catches the
            // error and logs its message instead of rethrowing.
            override fun a(view: View, purpose: g, reason: String?) = throw IllegalArgumentException("rejected")
        }
        Tracker(failing).addObstruction(overlay, g.OTHER, null)
        // Only the failing call logs; the successful add before it writes nothing under that tag.
        assertEquals(listOf("Error registering obstruction with error msg - rejected"), ShadowLog.getLogsForTag("DraraTix").map { it.msg })
    }

    @Test
    fun removeObstructionRemovesIt() {
        val tracker = Tracker(session())
        val overlay = View(activity)
        tracker.addObstruction(overlay, g.OTHER, null)
        tracker.removeObstruction(overlay)
        assertNull((tracker.adSession as l).a(overlay))
    }

    @Test
    fun clearObstructionsEmptiesLiveSessionOnly() {
        val live = session()
        Tracker(live).addObstruction(View(activity), g.OTHER, null)
        val finished = session()
        Tracker(finished).endSession()
        // An entry added after the session has ended must survive clearObstructions, showing that
        // only live sessions are cleared.
        finished.c.add(WeakView(View(activity)))
        Tracker(live).clearObstructions()
        Tracker(finished).clearObstructions()
        assertEquals(0, live.c.size)
        assertEquals(1, finished.c.size)
    }

    @Test
    fun setAdViewSetsViewResetsStateAndDetachesOther() {
        val ad = View(activity)
        val other = session()
        Tracker(other).setAdView(ad)
        val s = session()
        Tracker(s).setAdView(ad)
        assertSame(ad, s.b())
        // Handing the same view to a second session leaves the first with no ad view.
        assertNull(other.b())
        assertEquals(a_3.AD_STATE_IDLE, s.e_3.d_3)
        val changed = s.e_3.e
        assertTrue(changed > 0)
        Tracker(s).setAdView(ad)
        // A repeat setAdView with the same view leaves s.e_3.e unchanged, so the state reset
        // happens only when the view changes.
        assertEquals(changed, s.e_3.e)
    }

    @Test
    fun endSessionFinishesAndTearsDownAfterLastActive() {
        val webView = WebView(activity)
        val first = Tracker(session())
        val last = l(webView)
        val tracker = Tracker(last)
        val publisher = last.e_3
        first.endSession()
        // Ending one of two sessions leaves TreeWalker.i set; teardown waits for the last active
        // session.
        assertNotNull(TreeWalker.i)

        tracker.endSession()
        // Drains the main looper so teardown work posted by endSession finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(last.g_2)
        assertNull(last.e_3)
        assertNull(publisher.c())
        assertNull(tracker.adSession)
        assertTrue(Registry.c.a.isEmpty())
        assertNull(TreeWalker.i)
        assertFalse(com.iab.omid.library.jungroup.b.b.d.a)
        assertTrue(shadowOf(activity.application.contentResolver).getContentObservers(Settings.System.CONTENT_URI).isEmpty())
        // The finished session's WebView is expected to have evaluated omidBridge.finishSession().
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("omidBridge.finishSession()"))

        tracker.adSession = last // finished: a second call only clears
        tracker.endSession()
        assertNull(tracker.adSession)
    }
}
