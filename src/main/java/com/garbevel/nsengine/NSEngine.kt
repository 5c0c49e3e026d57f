package com.garbevel.nsengine

/**
 * JNI bridge into the engine library that NSEActivity loads.
 */
object NSEngine {
    // Registers the calling thread as the engine's UI thread
    @JvmStatic
    external fun initUiThread()

    // Runs the native call behind pointer
    @JvmStatic
    external fun dispatchUiThreadCall(pointer: Long)
}
