/*
 * Writes the SDK's error messages to the Android log under one fixed tag.
 */
package com.draratix.android.sdk.utility

import android.util.Log

/** The SDK's log. */
object DraraTixLog {
    private const val TAG = "DraraTix"

    @JvmStatic
    fun e(message: String) {
        Log.e(TAG, message)
    }
}
