/*
 * Replacement for Firebase cloud messaging (com.google.firebase.messaging), whose server cannot be
 * had here: it keeps the topics the app is subscribed to. Each application gets its own state.
 */
package com.google.firebase.messaging

import android.app.ActivityThread
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    val topics = LinkedHashSet<String>()

    fun subscribeToTopic(topic: String): Task<Void?> {
        topics.add(topic)
        Log.d("FirebaseMessaging", "subscribed to $topic")
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void?> {
        topics.remove(topic)
        Log.d("FirebaseMessaging", "unsubscribed from $topic")
        return Tasks.forResult(null)
    }

    companion object {
        private var owner: Any? = null
        private var instance: FirebaseMessaging? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            val app = ActivityThread.currentApplication()
            // A new application starts with no topics; the service keeps them server-side.
            if (instance == null || app !== owner) {
                owner = app
                instance = FirebaseMessaging()
            }
            return instance!!
        }
    }
}
