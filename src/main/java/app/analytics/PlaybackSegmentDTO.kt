/*
 * Serializable record of one playback span, holding UTC start and end times and start and end
 * positions, where a null end value marks a span that has no end yet.
 */
package app.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.shortcut.audioanalytics.model.dto.PlaybackSegmentDTO")
data class PlaybackSegmentDTO(
    @SerialName("starttime_utc")
    val starttimeUtc: Long,
    @SerialName("endtime_utc")
    val endtimeUtc: Long?,
    @SerialName("start_pos")
    val startPos: Double,
    @SerialName("end_pos")
    val endPos: Double?,
)
