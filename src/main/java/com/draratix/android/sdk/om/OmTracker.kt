/*
 * Defines an Open Measurement ad session tracker and a helper object that carries out the
 * tracker's session operations directly on its session, cast to l. Each helper reads
 * tracker.adSession and does nothing when it is null. clearObstructions, removeObstruction and
 * setAdView also do nothing once the session's g_2 flag is set, and endSession is what sets that
 * flag. Ending a session removes it from the shared registry, and when that removal turns
 * registry.b() from true to false it also resets the shared handler, tree walker, state and
 * content observer. IllegalArgumentException from the obstruction calls is logged instead of being
 * thrown.
 */
package com.draratix.android.sdk.om

import android.os.Handler
import android.view.View
import com.draratix.android.sdk.tracking.VideoEvents
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.b
import com.iab.omid.library.jungroup.adsession.g
import com.iab.omid.library.jungroup.adsession.l
import java.util.Collections
import org.json.JSONException

/**
 * Tracks an Open Measurement ad session.
 */
interface OmTracker {
    /**
     * The helpers treat null as "no session": endSession always leaves this null, even when it was
     * already null or the session had already finished.
     */
    var adSession: b?

    fun endSession()
    fun clearObstructions()
    fun createVideoEvents(duration: Float): VideoEvents

    @Throws(JSONException::class)
    fun removeObstruction(friendlyObstruction: View)

    /**
     * Register an overlay view as an obstruction for viewability calculations
     * @param friendlyObstruction the View to register as an obstruction
     * @param purpose one of the [g]s
     * @param reason a String describing why this obstruction exists
     */
    fun addObstruction(friendlyObstruction: View, purpose: g, reason: String?)
    fun setAdView(adView: View)

    object OmSessionHelper {
        /**
         * Finishes the ad session, if there is one, and clears it.
         */
        @JvmStatic
        fun endSession(tracker: OmTracker) {
            val session = tracker.adSession
            if (session != null) {
                // This cast is not inside any try, so a session of any type other than l throws
                // ClassCastException to the caller.
                val internal = session as l
                if (!internal.g_2) {
                    internal.d.clear()
                    if (!internal.g_2) {
                        internal.c.clear()
                    }
                    // The flag is set before the publisher and registry teardown, so later clear,
                    // remove and setAdView calls on this session become no-ops.
                    internal.g_2 = true
                    val publisher = internal.e_3
                    com.iab.omid.library.jungroup.b.f.a.a(publisher.c(), "finishSession")
                    val registry = com.iab.omid.library.jungroup.b.a_2.c
                    // This is read before the two removals so the check below reacts only when
                    // removing this session flips registry.b() from true to false, not whenever it
                    // is false afterwards.
                    val wasActive = registry.b()
                    registry.a.remove(internal)
                    registry.b.remove(internal)
                    // The last active session has ended: tear down the shared measurement state
                    if (wasActive && !registry.b()) {
                        val manager = com.iab.omid.library.jungroup.b.g.a()
                        val treeWalker = com.iab.omid.library.jungroup.walking.b.g
                        val handler: Handler? = com.iab.omid.library.jungroup.walking.b.i
                        // The callback is cancelled and the handler dropped only if one was set; a
                        // null handler means there is nothing to cancel.
                        if (handler != null) {
                            handler.removeCallbacks(com.iab.omid.library.jungroup.walking.b.k)
                            com.iab.omid.library.jungroup.walking.b.i = null
                        }
                        treeWalker.a.clear()
                        com.iab.omid.library.jungroup.walking.b.h.post(com.iab.omid.library.jungroup.walking.a_2(treeWalker))
                        val state = com.iab.omid.library.jungroup.b.b.d
                        state.a = false
                        state.b_3 = false
                        state.c = null
                        val observer = manager.d
                        observer.a.contentResolver.unregisterContentObserver(observer)
                    }
                    internal.e_3.b()
                    // The publisher is released last. setAdView, which dereferences e_3, is
                    // skipped for sessions whose g_2 is already true.
                    internal.e_3 = null
                }
            }
            tracker.adSession = null
        }

        @JvmStatic
        fun clearObstructions(tracker: OmTracker) {
            val session = tracker.adSession
            if (session != null) {
                val internal = session as l
                if (!internal.g_2) {
                    internal.c.clear()
                }
            }
        }

        @JvmStatic
        fun removeObstruction(tracker: OmTracker, friendlyObstruction: View) {
            try {
                val session = tracker.adSession
                if (session != null) {
                    val internal = session as l
                    if (!internal.g_2) {
                        if (friendlyObstruction == null) {
                            throw IllegalArgumentException("FriendlyObstruction is null")
                        }
                        // If a(friendlyObstruction) returns null, c is left unchanged and no error
                        // is raised.
                        val obstruction = internal.a(friendlyObstruction)
                        if (obstruction != null) {
                            internal.c.remove(obstruction)
                        }
                    }
                }
            } catch (e: IllegalArgumentException) {
                // A failed removal is only logged, so callers continue as if it succeeded.
                DraraTixLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
            }
        }

        @JvmStatic
        fun setAdView(tracker: OmTracker, adView: View) {
            val session = tracker.adSession
            if (session != null) {
                val internal = session as l
                if (!internal.g_2) {
                    com.iab.omid.library.jungroup.d.c.a(adView, "AdView is null")
                    // The comparison uses identity. Passing the view that is already set is a
                    // no-op, so e and d_3 are not reset.
                    if (internal.b() !== adView) {
                        internal.d = com.iab.omid.library.jungroup.e.a_2(adView)
                        val publisher = internal.e_3
                        publisher.e = System.nanoTime()
                        publisher.d_3 = com.iab.omid.library.jungroup.publisher.a_2.a_3.AD_STATE_IDLE
                        val sessions = Collections.unmodifiableCollection(com.iab.omid.library.jungroup.b.a_2.c.a)
                        if (sessions != null && !sessions.isEmpty()) {
                            // Detach the view from any other session that has it registered
                            for (other in sessions) {
                                // Identity checks skip this session and touch only sessions whose
                                // b() is the very same View object.
                                if (other !== internal && other.b() === adView) {
                                    other.d.clear()
                                }
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun addObstruction(
            tracker: OmTracker,
            friendlyObstruction: View,
            purpose: g
        ) {
            try {
                // The safe call makes a missing session a no-op. The reason argument is always
                // null here, and unlike the other helpers this one does not check g_2.
                tracker.adSession?.a(friendlyObstruction, purpose, null)
            } catch (e: IllegalArgumentException) {
                DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
            }
        }
    }
}
