/*
 * Stand-in for the crash reporting SDK (com.crashlytics.android), which cannot be had here: it logs
 * what it is given.
 */
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable) {
        // Only logged here; nothing is reported.
        Log.e("Crashlytics", "logged exception", throwable)
    }

    @JvmStatic
    fun log(message: String) {
        Log.e("Crashlytics", message)
    }
}
