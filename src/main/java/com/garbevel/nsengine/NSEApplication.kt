/*
 * Application subclass that publishes itself through a static reference and forwards process
 * lifecycle events to the loader's listeners. On creation it first initializes a crash-reporting
 * class by reflection if that class is present. It then logs, checks for an attribution class and
 * notifies CREATE. Termination sends TERMINATE, and low memory sends LOWMEMORY.
 */
package com.garbevel.nsengine

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.garbevel.loader.event.CreateTerminateEvent

class NSEApplication : MultiDexApplication() {
    companion object {
        /**
         * Resolved once when the companion is initialized; the cast throws if Loader.get() returns
         * a different implementation.
         */
        @JvmStatic
        var gLoader: LoaderImpl = Loader.get() as LoaderImpl

        // this works only because only a single instance of the Application class can exist per process
        @JvmStatic
        var application: NSEApplication? = null
    }

    init {
        application = this
    }

    override fun onCreate() {
        application =
            this
        super.onCreate()
        try {
            // Looked up by name so the build works without that library; any failure, including a
            // missing class or method, is only logged.
            val c = Class.forName("com.nevogames.nscrashlytics.nsCrashlytics")
            val m = c.getMethod("static_init", Context::class.java)
            m.invoke(c, applicationContext)
        } catch (e: java.lang.Exception) {
            Log.v("NSEActivity", "nsCrashlytics failed to init at tgis time, skipping")
        }
        gLoader.Log(Log.INFO, "NSEApplication.onCreate")

        // check whether AppsFlyer is present in the build
        try {
            Class.forName("AppsFlyer")
        } catch (e: Exception) {
            Log.e("NSEActivity", "Failed to find AppsFlyer class! Attribution will not be tracked.")
        }
        gLoader.notifyListeners(CreateTerminateEvent(CreateTerminateEvent.EventType.CREATE))
    }


    override fun onTerminate() {
        gLoader.Log(Log.INFO, "NSEApplication.onTerminate")
        gLoader.notifyListeners(CreateTerminateEvent(CreateTerminateEvent.EventType.TERMINATE))
        super.onTerminate()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        gLoader.notifyListeners(CreateTerminateEvent(CreateTerminateEvent.EventType.LOWMEMORY))
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    override fun onConfigurationChanged(conf: Configuration) {
        super.onConfigurationChanged(conf)
    }
}
