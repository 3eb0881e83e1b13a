package app.model

import kotlinx.serialization.Serializable

/**
 * The last recorded playback: the wall-clock time and the player position then.
 */
@Serializable
data class PlaybackTime(
    val timestamp: Long,
    val durationMillis: Long,
)
