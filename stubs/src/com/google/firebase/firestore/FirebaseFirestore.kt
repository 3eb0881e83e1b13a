// Stand-in for Cloud Firestore (not served here): collections of documents held in memory; a test puts documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

/**
 * Documents put here are the "server" copy. A read from the server also fills the local cache,
 * which Source.CACHE reads and clearPersistence() empties, as in the real library.
 */
class FirebaseFirestore private constructor() {
    internal val server = mutableMapOf<String, MutableMap<String, Any>>()
    internal val cache = mutableMapOf<String, MutableMap<String, Any>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun clearPersistence(): Task<Void> {
        synchronized(this) { cache.clear() }
        return Tasks.forResult(null)
    }

    /** Test hook: stores a document (a map of fields, or an object with fields) on the "server". */
    fun putDocument(collectionPath: String, documentId: String, data: Any) {
        synchronized(this) { server.getOrPut(collectionPath) { mutableMapOf() }[documentId] = data }
    }

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()
