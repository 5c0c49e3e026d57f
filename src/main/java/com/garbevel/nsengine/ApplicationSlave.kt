/*
 * Base for components that react to application lifecycle events: constructing one registers it
 * with the Loader singleton as a create/terminate listener. Each event delivered back is matched
 * on its type to call the onCreate, onTerminate or onLowMemory hook that a subclass overrides.
 */
package com.garbevel.nsengine

import android.app.Application
import android.util.Log

import com.garbevel.loader.event.CreateTerminateEvent
import com.garbevel.loader.event.CreateTerminateListener

abstract class ApplicationSlave : CreateTerminateListener {

    protected val application: Application
        get() = Loader.get().application

    init {
        Loader.get().addListener(this)
    }

    protected open fun onCreate() {}

    protected open fun onLowMemory() {}

    protected open fun onTerminate() {}

    /**
     * Null events are ignored, and since an event has a single type, one event calls at most one
     * hook.
     */
    override fun onCreateTerminateEvent(e: CreateTerminateEvent?) {
        if (e == null) return
        if (e.eventType == CreateTerminateEvent.EventType.CREATE) {
            Log.d("ApplicationSlave", "onCreate")
            onCreate()
        }
        if (e.eventType == CreateTerminateEvent.EventType.TERMINATE) {
            Log.d("ApplicationSlave", "onTerminate")
            onTerminate()
        }
        if (e.eventType == CreateTerminateEvent.EventType.LOWMEMORY) {
            Log.d("ApplicationSlave", "onLowMemory")
            onLowMemory()
        }
    }
}
