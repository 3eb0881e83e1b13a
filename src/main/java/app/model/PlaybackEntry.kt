package app.model

import kotlinx.serialization.Serializable

/**
 * One stretch of listening in a session; its end time and position are set when it closes.
 */
@Serializable
data class PlaybackEntry(
    val id: String,
    val time: Long? = null,
    val seconds: Double? = null,
) {
    val isOpen: Boolean
        get() = time == null
}
