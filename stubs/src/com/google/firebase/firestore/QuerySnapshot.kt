// Stand-in for Cloud Firestore's QuerySnapshot and SnapshotMetadata (not served here): the documents one read returned.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    private val documents: List<QueryDocumentSnapshot>,
    val metadata: SnapshotMetadata
) : Iterable<QueryDocumentSnapshot> {
    fun size(): Int = documents.size
    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
}

class SnapshotMetadata internal constructor(val isFromCache: Boolean)
