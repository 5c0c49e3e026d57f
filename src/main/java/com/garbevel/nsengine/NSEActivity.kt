/*
 * Hosts the engine: it loads the native library when the class initialises, keeps the live
 * instance in a static field, and turns each lifecycle callback, new intent, activity result and
 * permission result into a Loader event for the listeners. Startup and engine requests from any
 * thread go through post as ThreadMessages on the main looper. onPause, onStop and onDestroy
 * notify before calling super, so listeners react while the activity is still in its earlier
 * state.
 */
package com.garbevel.nsengine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.garbevel.loader.event.ActivityResultEvent
import com.garbevel.loader.event.NewIntentEvent
import com.garbevel.loader.event.RequestPermissionsResultEvent
import com.garbevel.loader.event.SuspendResumeEvent

/**
 * The launcher activity that hosts the engine and turns its lifecycle into Loader events.
 */
class NSEActivity : Activity() {
    companion object {
        init {
            System.loadLibrary("nsengine")
        }

        // Set while an NSEActivity lives
        @JvmStatic
        var activity: NSEActivity? = null
    }

    /**
     * Not set in this class; EngineCoreTest expects 1 once the queued init message has run.
     */
    var jniReady = 0
    /**
     * EngineCoreTest shows that once this is true, a posted postUiThreadCall no longer reaches the
     * engine.
     */
    var nsengineExited = false

    private val uiHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        // Init is posted, not run inline, so it executes after onCreate returns; in EngineCoreTest
        // listeners therefore see START and RESUME before CREATE.
        post(ThreadMessage.makeInit(this, savedInstanceState))
    }

    override fun onStart() {
        super.onStart()
        notify(SuspendResumeEvent.EventType.START)
    }

    override fun onRestart() {
        super.onRestart()
        notify(SuspendResumeEvent.EventType.RESTART)
    }

    override fun onResume() {
        super.onResume()
        notify(SuspendResumeEvent.EventType.RESUME)
    }

    override fun onPause() {
        notify(SuspendResumeEvent.EventType.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        notify(SuspendResumeEvent.EventType.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        notify(SuspendResumeEvent.EventType.DESTROY)
        nsengineExited = true
        // Application listeners stay; those of this activity go with it.
        NSEApplication.gLoader.clearActivityListeners()
        // Cleared only if it still points here, so a newer instance that was created before this
        // one was destroyed keeps its reference.
        if (activity === this) activity = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Loader.get().notifyListeners(NewIntentEvent(NewIntentEvent.EventType.NEWINTENT, intent))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Loader.get().notifyListeners(ActivityResultEvent(data, requestCode, resultCode))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Loader.get().notifyListeners(RequestPermissionsResultEvent(requestCode, permissions, grantResults))
    }

    // Called by the engine: runs the native call behind pointer on the UI thread
    fun postUiThreadCall(pointer: Long) {
        post(ThreadMessage.makeRun(this, pointer))
    }

    // Called by the engine: runs runnable on the UI thread through a ThreadMessage
    fun postRunnable(runnable: Runnable) {
        post(ThreadMessage.makeRun(this, runnable))
    }

    private fun post(message: ThreadMessage) {
        // The handler is bound to the main looper, so messages posted from any thread run on the
        // UI thread in posting order.
        uiHandler.post { message.Run() }
    }

    private fun notify(type: SuspendResumeEvent.EventType) {
        Loader.get().notifyListeners(SuspendResumeEvent(type))
    }
}
