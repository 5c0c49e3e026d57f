/*
 * Base for activity-scoped helpers: constructing one registers it with the loader for
 * suspend/resume and new-intent events, and those events become overridable no-op hooks. Only
 * RESUME, PAUSE and DESTROY reach a hook; START, STOP and any other type fall through and are
 * dropped.
 */
package com.garbevel.nsengine

import android.app.Activity
import android.content.Intent

import com.garbevel.loader.event.NewIntentEvent
import com.garbevel.loader.event.NewIntentListener
import com.garbevel.loader.event.SuspendResumeEvent
import com.garbevel.loader.event.SuspendResumeListener

/**
 * The activity-level twin of ApplicationSlave: every instance gets the activity's lifecycle
 * events from the moment it exists.
 */
abstract class ActivitySlave : SuspendResumeListener, NewIntentListener {

    /**
     * Read from the loader on each access rather than stored, so it follows whichever activity the
     * loader holds at that moment.
     */
    protected val activity: Activity
        get() = Loader.get().activity

    init {
        // The casts select the addListener overload for each interface, since this object
        // implements both.
        Loader.get().addListener(this as SuspendResumeListener)
        Loader.get().addListener(this as NewIntentListener)
    }

    protected open fun onResume() {}

    protected open fun onPause() {}

    protected open fun onDestroy() {}

    protected open fun onNewIntent(intent: Intent) {}

    override fun onSuspendResumeEvent(e: SuspendResumeEvent) {
        when (e.eventType) {
            SuspendResumeEvent.EventType.RESUME -> onResume()
            SuspendResumeEvent.EventType.PAUSE -> onPause()
            SuspendResumeEvent.EventType.DESTROY -> onDestroy()
            else -> {}
        }
    }

    override fun onNewIntentEvent(e: NewIntentEvent) {
        onNewIntent(e.intent)
    }
}
