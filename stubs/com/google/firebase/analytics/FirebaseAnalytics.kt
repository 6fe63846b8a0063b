/*
 * Stand-in for Firebase analytics (com.google.firebase.analytics), which cannot be had here: it
 * logs the screens it is given.
 */
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.util.Log

class FirebaseAnalytics private constructor() {
    /**
     * Only logs here; the SDK records a screen view.
     */
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        Log.d("FirebaseAnalytics", "screen: $screenName")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
