/*
 * Replacement for Cloud Firestore (com.google.firebase.firestore), whose server cannot be had here:
 * documents are kept in memory per collection, each under a generated id. Each application gets its
 * own store.
 */
package com.google.firebase.firestore

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class DocumentReference(val id: String, val parent: CollectionReference)

class CollectionReference(val id: String) {
    val documents = LinkedHashMap<String, Map<String, Any>>()

    fun add(data: Map<String, Any>): Task<DocumentReference> {
        val documentId = (1..20).map { ID_CHARS[random.nextInt(ID_CHARS.length)] }.joinToString("")
        documents[documentId] = HashMap(data)
        return Tasks.forResult(DocumentReference(documentId, this))
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, CollectionReference>()

    /**
     * Any path is accepted here, unlike Firestore, which throws for a path with an even number of
     * segments.
     */
    fun collection(collectionPath: String) = collections.getOrPut(collectionPath) { CollectionReference(collectionPath) }

    companion object {
        private var owner: Any? = null
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            val app = ActivityThread.currentApplication()
            if (instance == null || app !== owner) {
                owner = app
                instance = FirebaseFirestore()
            }
            return instance!!
        }
    }
}
