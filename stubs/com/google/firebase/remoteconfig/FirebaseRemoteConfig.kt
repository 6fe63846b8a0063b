/*
 * Replacement for Firebase remote config (com.google.firebase.remoteconfig), whose server cannot be
 * had here. Defaults are parsed from the app's defaults XML (key/value entries); fetchAndActivate
 * activates the values that the server side holds, which is nothing unless a test sets a value
 * there. A missing key reads as "", 0 or false. Each application gets its own state.
 */
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 43200L
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private val activated = HashMap<String, String>()
    private val server = HashMap<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "key" -> key = parser.nextText()
                "value" -> defaults[key!!] = parser.nextText()
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    /** Activates what the server side holds; the result tells whether the active values changed. */
    fun fetchAndActivate(): Task<Boolean> {
        // Ignores the minimum fetch interval in the settings; the library throttles fetches by it.
        val changed = activated != server
        activated.clear()
        activated.putAll(server)
        return Tasks.forResult(changed)
    }

    fun getString(key: String) = activated[key] ?: defaults[key] ?: ""

    fun getLong(key: String) = getString(key).trim().toLongOrNull() ?: 0L

    fun getBoolean(key: String) = getString(key).trim().lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    companion object {
        private var owner: Any? = null
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = ActivityThread.currentApplication()
            // A new application starts with no server or active values.
            if (instance == null || app !== owner) {
                owner = app
                instance = FirebaseRemoteConfig()
            }
            return instance!!
        }

        /** For tests only: a value that the remote config server side holds from now on. */
        @JvmStatic
        fun setServerValue(key: String, value: String) {
            getInstance().server[key] = value
        }
    }
}
