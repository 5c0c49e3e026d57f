/*
 * Defines the loader contract that engine code calls through and supplies the process-wide
 * instance. On its first call, get() creates the implementation class by reflection, and it
 * returns that same object afterwards. The contract covers tracing, stack-trace capture, access to
 * the current Application and Activity, and registration and notification for five listener kinds.
 * It also covers a key-listener stack and logging that fans out to registered consumers.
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

abstract class Loader {
    /**
     * Receiver for the messages and exceptions that the loader's Log overloads pass on.
     */
    interface LogConsumer {
        fun Log(logLevel: Int, message: String)

        fun Log(exception: Throwable)
    }

    abstract fun trace(message: String?)

    abstract fun traceChan(channel: String?, message: String?)

    abstract fun getStackTrace(): String
    abstract fun getStackTrace(e: Throwable): String

    abstract val application: Application

    abstract val activity: Activity

    /**
     * The add, remove and notify overloads share their names and differ only in parameter type, so
     * the static type of the argument chooses which listener list is used.
     */
    abstract fun addListener(l: CreateTerminateListener)

    abstract fun removeListener(l: CreateTerminateListener): Boolean

    abstract fun notifyListeners(e: CreateTerminateEvent)


    abstract fun addListener(l: ActivityResultListener)

    abstract fun removeListener(l: ActivityResultListener): Boolean

    abstract fun notifyListeners(e: ActivityResultEvent)


    abstract fun addListener(l: RequestPermissionsResultListener)

    abstract fun removeListener(l: RequestPermissionsResultListener): Boolean

    abstract fun notifyListeners(e: RequestPermissionsResultEvent)


    abstract fun addListener(l: SuspendResumeListener)

    abstract fun removeListener(l: SuspendResumeListener): Boolean

    abstract fun notifyListeners(e: SuspendResumeEvent)



    abstract fun addListener(l: NewIntentListener)

    abstract fun removeListener(l: NewIntentListener): Boolean

    abstract fun notifyListeners(e: NewIntentEvent)

    abstract fun pushKeyListener(l: View.OnKeyListener)

    abstract fun popKeyListener(): View.OnKeyListener

    abstract fun registerLogConsumer(l: LogConsumer)

    abstract fun Log(logLevel: Int, message: String)

    abstract fun Log(exception: Throwable)

    companion object {
        // Null until the first successful get(); after that it holds the single instance that
        // every later call returns.
        protected var gInst: Loader? = null

        // The implementation is looked up by name and created on first use
        @JvmStatic
        @Synchronized
        fun get(): Loader {
            // @Synchronized on get() keeps concurrent first calls from creating two instances.
            // Each of the three caught reflection failures logs and ends the process with status
            // 1. A ClassCastException, raised if the class is not a Loader, is not caught.
            if (gInst == null) {
                try {
                    val c = Class.forName("com.garbevel.nsengine.LoaderImpl")
                    // Class.newInstance needs an accessible constructor that takes no arguments.
                    gInst = c.newInstance() as Loader
                } catch (e: ClassNotFoundException) {
                    Log.e("com.garbevel.loader", "class LoaderImpl not found if using ProGuard add keep rules for LoaderImpl")
                    System.exit(1)
                } catch (e: IllegalAccessException) {
                    Log.e("com.garbevel.loader", "constructor LoaderImpl() is not accessible")
                    System.exit(1)
                } catch (e: InstantiationException) {
                    Log.e("com.garbevel.loader", "class LoaderImpl could not be instantiated")
                    System.exit(1)
                }
            }

            return gInst!!
        }
    }
}
