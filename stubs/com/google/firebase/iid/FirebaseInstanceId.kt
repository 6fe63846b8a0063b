/*
 * Replacement for Firebase instance id (com.google.firebase.iid), whose server cannot be had here:
 * the messaging token is made once and kept.
 */
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {
    /**
     * New each process, unlike the service's persisted token.
     */
    private val result by lazy { InstanceIdResult(UUID.randomUUID().toString().replace("-", "")) }

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
