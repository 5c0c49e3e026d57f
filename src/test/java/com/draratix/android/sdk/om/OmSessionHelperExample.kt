/*
 * Prints, step by step, how one session held by a tracker changes as OmTracker.OmSessionHelper
 * runs: two addObstruction calls, removeObstruction, clearObstructions, setAdView and endSession.
 * It reads state through the library's members and the Registry alias and asserts nothing;
 * OmSessionHelperTest checks the same steps.
 */
package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.garbevel.nsengine.NSEActivity
import com.iab.omid.library.jungroup.adsession.g
import com.iab.omid.library.jungroup.adsession.l
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.iab.omid.library.jungroup.b.a_2 as Registry

/**
 * Example caller of OmTracker.OmSessionHelper: hands in a tracker holding a session and calls each
 * helper, printing what changed. Run on demand: mvn -q test -Dtest=OmSessionHelperExample
 */
@RunWith(RobolectricTestRunner::class)
class OmSessionHelperExample {
    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, giving a live context for
        // the WebView and views.
        val activity = Robolectric.buildActivity(NSEActivity::class.java).setup().get()
        val session = l(WebView(activity))
        val tracker = OmSessionHelperTest.Tracker(session)
        // Destructuring a three-element list yields three distinct views.
        val (close, controls, ad) = List(3) { View(activity) }
        println("session started: registered=${session in Registry.c.a} active=${Registry.c.b()}")

        tracker.addObstruction(close, g.CLOSE_AD, null)
        tracker.addObstruction(controls, g.VIDEO_CONTROLS, null)
        println("addObstruction x2: obstructions=${session.c.size}")
        tracker.removeObstruction(close)
        println("removeObstruction: obstructions=${session.c.size}, close registered=${session.a(close) != null}")
        tracker.clearObstructions()
        println("clearObstructions: obstructions=${session.c.size}")
        tracker.setAdView(ad)
        println("setAdView: ad view set=${session.b() === ad}, publisher state=${session.e_3.d_3}")
        tracker.endSession()
        // OmSessionHelperTest expects tracker.adSession to print null here, as endSession clears
        // it.
        println("endSession: finished=${session.g_2}, registered=${session in Registry.c.a}, active=${Registry.c.b()}, tracker.adSession=${tracker.adSession}")
    }
}
