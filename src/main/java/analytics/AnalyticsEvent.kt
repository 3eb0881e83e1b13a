package analytics

import app.model.PlaybackEntry
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val eventJson = Json { explicitNulls = false }

/**
 * One session as posted to the analytics API.
 */
@Serializable
data class AnalyticsEvent(
    val sessionId: String,
    val entries: List<PlaybackEntry>,
) {
    /**
     * The JSON the upload signs; nulls are left out, as in the posted body.
     */
    fun encoded(): String = eventJson.encodeToString(this)
}
