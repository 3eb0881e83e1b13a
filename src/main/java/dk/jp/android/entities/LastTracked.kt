/*
 * Decides whether to track again, comparing a content hash and a time against the last tracked
 * values.
 */
package dk.jp.android.entities

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

data class LastTracked(
    val hash: Int?,
    val trackedTime: Duration?,
) {
    private val lastTrackedTimeWithLeeway = trackedTime?.run {
        plus(5.seconds)
    } ?: 0.seconds

    fun shouldTrack(
        updatedHash: Int,
        updatedTrackedTime: Duration,
    ): Boolean {
        // With trackedTime 10s and the same hash, it tracks only after 15s; a null hash always
        // tracks.
        return hash == null || updatedHash != hash || updatedTrackedTime > lastTrackedTimeWithLeeway
    }
}
