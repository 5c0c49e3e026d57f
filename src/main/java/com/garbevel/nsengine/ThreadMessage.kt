package com.garbevel.nsengine

import android.os.Bundle
import com.garbevel.loader.event.SuspendResumeEvent

/**
 * Message processed by an NSEActivity on its UI thread.
 */

class ThreadMessage(
    val activity: NSEActivity, // NSE Activity to process message
    val type: MessageType, // Type of message
    val subject: Any? // Meaning of this field depends on message type:
                      // Init - optional Bundle passed to the CREATE event,
                      // RunForeignCode - pointer of native call to dispatch,
                      // RunRunnable - Runnable to run.
) {
    enum class MessageType {
        Init, // Initializes the UI thread and notifies listeners about creation
        RunForeignCode, // Message that triggers running application function to handle message
        RunRunnable // Inner implementation message that triggers runnable executing
    }

    // Executes the message according to its type.
    fun Run() {
        when(type) {
            MessageType.Init -> {
                NSEngine.initUiThread() // Register the current thread as the UI thread
                // Listeners get CREATE only after this thread is registered as the UI thread; a
                // null Bundle passes the cast.
                Loader.get().notifyListeners(SuspendResumeEvent(SuspendResumeEvent.EventType.CREATE, subject as Bundle?))
                // Set last, so it is still unset while listeners handle CREATE.
                activity.jniReady = 1 // Mark JNI as ready
            }
            MessageType.RunForeignCode -> {
                // Once the engine has exited, the native call is dropped undispatched.
                if (activity.nsengineExited) {
                    return
                }
                NSEngine.dispatchUiThreadCall(subject as Long) // Process message in application
            }
            MessageType.RunRunnable -> {
                (subject as Runnable).run()
            }
        }
    }

    /**
     * Each factory pairs a message type with the subject type Run() casts to.
     */
    companion object {
        fun makeInit(activity: NSEActivity, bundle: Bundle?) : ThreadMessage
        {
            return ThreadMessage(activity, MessageType.Init, bundle)
        }

        fun makeRun(activity: NSEActivity, pointer: Long) : ThreadMessage
        {
            return ThreadMessage(activity, MessageType.RunForeignCode, pointer)
        }

        fun makeRun(activity: NSEActivity, runnable: Runnable) : ThreadMessage
        {
            return ThreadMessage(activity, MessageType.RunRunnable, runnable)
        }
    }
}
