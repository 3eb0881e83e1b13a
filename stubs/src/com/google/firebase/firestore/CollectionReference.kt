// Stand-in for Cloud Firestore's CollectionReference (not served here): reads one in-memory collection.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    /** CACHE reads what earlier server reads left in the cache; DEFAULT and SERVER read the server and fill the cache. */
    fun get(source: Source): Task<QuerySnapshot> = synchronized(firestore) {
        val fromCache = source == Source.CACHE
        val documents = if (fromCache) {
            firestore.cache[path].orEmpty().toMap()
        } else {
            firestore.server[path].orEmpty().toMap().also { firestore.cache[path] = it.toMutableMap() }
        }
        Tasks.forResult(
            QuerySnapshot(
                documents.map { (id, data) -> QueryDocumentSnapshot(id, data) },
                SnapshotMetadata(fromCache)
            )
        )
    }
}
