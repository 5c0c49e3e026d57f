/*
 * Keeps the listener registries behind the loader: five typed listener lists, one per event kind,
 * plus a stack of key listeners. Each add, remove and notify method hands its argument to the
 * matching list, and every list was built with a notifier that knows how to call its listener
 * type. Create/terminate listeners stay registered for the manager's lifetime. The other four
 * lists and the key stack are emptied by clearActivityListeners, which also runs once at
 * construction.
 */
package com.garbevel.nsengine

import android.util.Log
import android.view.View

import com.garbevel.loader.event.ActivityResultEvent
import com.garbevel.loader.event.ActivityResultListener
import com.garbevel.loader.event.CreateTerminateEvent
import com.garbevel.loader.event.CreateTerminateListener
import com.garbevel.loader.event.LoaderEvent
import com.garbevel.loader.event.NewIntentEvent
import com.garbevel.loader.event.NewIntentListener
import com.garbevel.loader.event.RequestPermissionsResultEvent
import com.garbevel.loader.event.RequestPermissionsResultListener
import com.garbevel.loader.event.SuspendResumeEvent
import com.garbevel.loader.event.SuspendResumeListener

import java.util.Stack

class ListenerManager {

    /**
     * This list survives clearActivityListeners, unlike every other collection in this class.
     */
    private val createTerminateListeners: ListenerList<CreateTerminateListener>
    private val suspendResumeListeners: ListenerList<SuspendResumeListener>
    private val activityResultListeners: ListenerList<ActivityResultListener>
    private val requestPermissionsResultListeners: ListenerList<RequestPermissionsResultListener>
    private val newIntentListeners: ListenerList<NewIntentListener>

    /**
     * Last in, first out: popKeyListener returns the listener that was pushed most recently.
     */
    private val keyListeners: Stack<View.OnKeyListener>

    init {
        // Each list forwards an event to its listeners through its own notifier
        createTerminateListeners = ListenerList(object : Notifier<CreateTerminateListener> {
            override fun notifyListener(listener: CreateTerminateListener, event: LoaderEvent) {
                // Each notifier casts the generic LoaderEvent back to its list's event type. The
                // typed notify methods below only pass that type to their own list, so a
                // mismatched event reaching a list would raise ClassCastException here.
                listener.onCreateTerminateEvent(event as CreateTerminateEvent)
            }
        })
        suspendResumeListeners = ListenerList(object : Notifier<SuspendResumeListener> {
            override fun notifyListener(listener: SuspendResumeListener, event: LoaderEvent) {
                listener.onSuspendResumeEvent(event as SuspendResumeEvent)
            }
        })
        activityResultListeners = ListenerList(object : Notifier<ActivityResultListener> {
            override fun notifyListener(listener: ActivityResultListener, event: LoaderEvent) {
                listener.onActivityResultEvent(event as ActivityResultEvent)
            }
        })
        requestPermissionsResultListeners = ListenerList(object : Notifier<RequestPermissionsResultListener> {
            override fun notifyListener(listener: RequestPermissionsResultListener, event: LoaderEvent) {
                listener.onRequestPermissionsResultEvent(event as RequestPermissionsResultEvent)
            }
        })
        newIntentListeners = ListenerList(object : Notifier<NewIntentListener> {
            override fun notifyListener(listener: NewIntentListener, event: LoaderEvent) {
                listener.onNewIntentEvent(event as NewIntentEvent)
            }
        })
        keyListeners = Stack()
        Log.i("NsEngine", "ListenerManager create lists")
        clearActivityListeners()
    }

    /**
     * Resets every collection except createTerminateListeners, so shorter-scoped listeners and key
     * listeners are dropped while create/terminate listeners stay registered.
     */
    fun clearActivityListeners() {
        suspendResumeListeners.clear()
        activityResultListeners.clear()
        requestPermissionsResultListeners.clear()
        newIntentListeners.clear()
        keyListeners.clear()
    }

    fun addCreateTerminateListener(l: CreateTerminateListener) {
        createTerminateListeners.add(l)
    }

    /**
     * The Boolean from the list's removal is returned as is, and each remove method below does the
     * same.
     */
    fun removeCreateTerminateListener(l: CreateTerminateListener): Boolean {
        return createTerminateListeners.remove(l)
    }

    /**
     * The event goes to the list's sendAll, and the notifier built in init forwards it to
     * onCreateTerminateEvent.
     */
    fun notifyCreateTerminateListeners(e: CreateTerminateEvent) {
        createTerminateListeners.sendAll(e)
    }


    fun addActivityResultListener(l: ActivityResultListener) {
        activityResultListeners.add(l)
    }

    fun removeActivityResultListener(l: ActivityResultListener): Boolean {
        return activityResultListeners.remove(l)
    }

    fun notifyActivityResultListeners(e: ActivityResultEvent) {
        activityResultListeners.sendAll(e)
    }


    fun addRequestPermissionsResultListener(l: RequestPermissionsResultListener) {
        requestPermissionsResultListeners.add(l)
    }

    fun removeRequestPermissionsResultListener(l: RequestPermissionsResultListener): Boolean {
        return requestPermissionsResultListeners.remove(l)
    }

    fun notifyRequestPermissionsResultListeners(e: RequestPermissionsResultEvent) {
        requestPermissionsResultListeners.sendAll(e)
    }


    fun addSuspendResumeListener(l: SuspendResumeListener) {
        suspendResumeListeners.add(l)
    }

    fun removeSuspendResumeListener(l: SuspendResumeListener): Boolean {
        return suspendResumeListeners.remove(l)
    }

    fun notifySuspendResumeListeners(e: SuspendResumeEvent) {
        suspendResumeListeners.sendAll(e)
    }


    fun addNewIntentListener(listener: NewIntentListener) {
        newIntentListeners.add(listener)
    }

    fun removeNewIntentListener(listener: NewIntentListener): Boolean {
        return newIntentListeners.remove(listener)
    }

    fun notifyNewIntentListeners(event: NewIntentEvent) {
        newIntentListeners.sendAll(event)
    }

    /**
     * Adds the listener to the top of the stack. This class reads the stack only through
     * popKeyListener and clears it only in clearActivityListeners.
     */
    fun pushKeyListener(l: View.OnKeyListener) {
        keyListeners.push(l)
        Log.e("NsEngine", "TODO: pushKeyListener")
    }

    /**
     * Stack.pop throws EmptyStackException when nothing has been pushed, or after
     * clearActivityListeners has emptied the stack.
     */
    fun popKeyListener(): View.OnKeyListener {
        val r = keyListeners.pop()
        Log.e("NsEngine", "TODO: popKeyListener")
        return r
    }
}
