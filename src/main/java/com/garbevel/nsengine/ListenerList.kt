package com.garbevel.nsengine

import com.garbevel.loader.event.LoaderEvent
import com.garbevel.nsengine.util.WeakArrayList

/**
 * Hands one event to one listener; each ListenerList has its own.
 */
interface Notifier<T> {
    fun notifyListener(listener: T, event: LoaderEvent)
}

/**
 * Listeners are held weakly, so a listener nothing else keeps alive drops out by itself.
 */
class ListenerList<T>(private val notifier: Notifier<T>) {
    private val listeners = WeakArrayList<T>()

    fun add(l: T) {
        listeners.add(l)
    }

    fun remove(l: T): Boolean {
        return listeners.remove(l)
    }

    fun clear() {
        listeners.clear()
    }

    /**
     * Sends over a copy, so a listener may add or remove listeners while it is notified.
     */
    fun sendAll(event: LoaderEvent) {
        listeners.expunge()
        for (l in WeakArrayList(listeners)) {
            if (l != null) notifier.notifyListener(l, event)
        }
    }
}
