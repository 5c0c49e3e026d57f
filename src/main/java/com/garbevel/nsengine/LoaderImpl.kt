/*
 * Implements the loader contract by delegating. Listener registration, removal, notification and
 * the key stack go to a ListenerManager owned by this instance. Application and Activity are read
 * from static fields on NSEApplication and NSEActivity, and Log calls fan out to every registered
 * consumer. Tracing writes to the Android debug log under one tag, and stack traces are rendered
 * to strings.
 */
package com.garbevel.nsengine

import android.app.Activity
import android.app.Application
import android.util.Log
import android.view.View

import com.garbevel.loader.event.ActivityResultEvent
import com.garbevel.loader.event.ActivityResultListener
import com.garbevel.loader.event.CreateTerminateEvent
import com.garbevel.loader.event.CreateTerminateListener
import com.garbevel.loader.event.NewIntentEvent
import com.garbevel.loader.event.NewIntentListener
import com.garbevel.loader.event.RequestPermissionsResultEvent
import com.garbevel.loader.event.RequestPermissionsResultListener
import com.garbevel.loader.event.SuspendResumeEvent
import com.garbevel.loader.event.SuspendResumeListener

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Collections
import java.util.WeakHashMap

class LoaderImpl : Loader() {
    /**
     * Set view of a WeakHashMap: consumers are held weakly, so a consumer referenced nowhere else
     * can be collected and stop receiving logs. Registering the same consumer twice keeps a single
     * entry.
     */
    val logConsumers = Collections.newSetFromMap(WeakHashMap<LogConsumer, Boolean>())
    private val listenerManager: ListenerManager

    /**
     * Both exceptions are unchecked, so the getters below can throw them without callers being
     * forced to catch them; both are created here with a null cause.
     */
    class IncorrectApplicationException(message: String?, cause: Exception?) : RuntimeException(message, cause)
    class IncorrectActivityException(message: String?, cause: Exception?) : RuntimeException(message, cause)

    init {
        listenerManager = ListenerManager()
    }

    override fun trace(message: String?) {
        // A null message makes the !! throw NullPointerException instead of logging.
        Log.d("NSENGINE", message!!)
    }

    override fun traceChan(channel: String?, message: String?) {
        // Kotlin string concatenation turns null parts into the text "null", so traceChan(null,
        // "x") traces "null: x" and never trips the null check in trace.
        trace(channel + ": " + message)
    }

    override fun getStackTrace(e: Throwable): String {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    /**
     * Throws and immediately catches an exception only to capture the current call stack, so the
     * rendered trace begins with this method's frame.
     */
    override fun getStackTrace(): String {
        try {
            throw Exception("Tracer")
        } catch (e: Exception) {
            return getStackTrace(e)
        }

    }

    override val application: Application
        @Throws(IncorrectApplicationException::class)
        get() {
            // The static field is read on every access rather than cached, so the result follows
            // whatever NSEApplication currently holds; a null field raises
            // IncorrectApplicationException.
            if (NSEApplication.application == null)
                throw IncorrectApplicationException("Application instance does not exist", null)

            return NSEApplication.application!!
        }

    override val activity: Activity
        @Throws(IncorrectActivityException::class)
        get() {
            // Same check as application, raising IncorrectActivityException while NSEActivity
            // holds no activity.
            if (NSEActivity.activity == null)
                throw IncorrectActivityException("NSEActivity instance does not exist", null)

            return NSEActivity.activity!!
        }

    /**
     * This overload and the ones below forward one to one to the ListenerManager method for the
     * same listener kind.
     */
    override fun addListener(l: CreateTerminateListener) {
        listenerManager.addCreateTerminateListener(l)
    }

    override fun removeListener(l: CreateTerminateListener): Boolean {
        return listenerManager.removeCreateTerminateListener(l)
    }

    override fun notifyListeners(e: CreateTerminateEvent) {
        listenerManager.notifyCreateTerminateListeners(e)
    }

    override fun addListener(l: ActivityResultListener) {
        listenerManager.addActivityResultListener(l)
    }

    override fun removeListener(l: ActivityResultListener): Boolean {
        return listenerManager.removeActivityResultListener(l)
    }

    override fun notifyListeners(e: ActivityResultEvent) {
        listenerManager.notifyActivityResultListeners(e)
    }

    override fun addListener(l: RequestPermissionsResultListener) {
        listenerManager.addRequestPermissionsResultListener(l)
    }

    override fun removeListener(l: RequestPermissionsResultListener): Boolean {
        return listenerManager.removeRequestPermissionsResultListener(l)
    }

    override fun notifyListeners(e: RequestPermissionsResultEvent) {
        listenerManager.notifyRequestPermissionsResultListeners(e)
    }

    override fun addListener(l: SuspendResumeListener) {
        listenerManager.addSuspendResumeListener(l)
    }

    override fun removeListener(l: SuspendResumeListener): Boolean {
        return listenerManager.removeSuspendResumeListener(l)
    }

    override fun notifyListeners(e: SuspendResumeEvent) {
        listenerManager.notifySuspendResumeListeners(e)
    }

    override fun addListener(l: NewIntentListener) {
        listenerManager.addNewIntentListener(l)
    }

    override fun removeListener(l: NewIntentListener): Boolean {
        return listenerManager.removeNewIntentListener(l)
    }

    override fun notifyListeners(e: NewIntentEvent) {
        listenerManager.notifyNewIntentListeners(e)
    }

    override fun pushKeyListener(l: View.OnKeyListener) {
        listenerManager.pushKeyListener(l)
    }

    override fun popKeyListener(): View.OnKeyListener {
        return listenerManager.popKeyListener()
    }

    /**
     * This method is not part of the Loader contract, so callers must hold a LoaderImpl to reset
     * the activity-scoped listeners.
     */
    fun clearActivityListeners() {
        listenerManager.clearActivityListeners()
    }

    override fun registerLogConsumer(l: LogConsumer) {
        logConsumers.add(l)
    }

    override fun Log(logLevel: Int, message: String) {
        // With no consumers registered, or all of them collected, the message goes nowhere.
        // Consumers are called in the set's iteration order, which WeakHashMap leaves unspecified.
        for (sink in logConsumers) {
            sink.Log(logLevel, message)
        }
    }

    override fun Log(exception: Throwable) {
        for (sink in logConsumers) {
            sink.Log(exception)
        }
    }

    companion object {
        const val NS_RESULT_SUCCESS = 0
        const val NS_RESULT_ERROR = 1
    }

}
