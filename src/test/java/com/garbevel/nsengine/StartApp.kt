package com.garbevel.nsengine

import android.os.Looper
import android.util.Log
import com.garbevel.loader.event.SuspendResumeEvent
import com.garbevel.loader.event.SuspendResumeListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a person would, with Robolectric as the device: Android creates NSEApplication,
 * launches NSEActivity and takes it through its lifecycle, and the engine posts one call to the UI
 * thread. Run it with the README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val engineEvents = object : SuspendResumeListener {
            override fun onSuspendResumeEvent(e: SuspendResumeEvent) {
                Log.i("StartApp", "engine event " + e.eventType)
            }
        }
        Loader.get().addListener(engineEvents)
        val controller = Robolectric.buildActivity(NSEActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().postUiThreadCall(1L)
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
    }
}
