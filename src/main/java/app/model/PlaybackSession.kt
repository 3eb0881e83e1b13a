package app.model

import analytics.AnalyticsEvent
import kotlinx.serialization.Serializable

/**
 * A listening session kept until it is uploaded; marked once it has ended.
 */
@Serializable
data class PlaybackSession(
    val id: String,
    val events: List<PlaybackEntry> = emptyList(),
    var marked: Boolean = false,
) {
    /**
     * The session as the analytics API receives it.
     */
    val event: AnalyticsEvent
        get() = AnalyticsEvent(id, events)
}
