/*
 * Stand-in for Firebase sign-in (com.google.firebase.auth), which cannot be had here: an anonymous
 * sign-in always succeeds with a new local user id.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        // Kept only in memory, unlike the SDK, which persists the signed-in user.
        val user = currentUser ?: FirebaseUser(UUID.randomUUID().toString()).also { currentUser = it }
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
