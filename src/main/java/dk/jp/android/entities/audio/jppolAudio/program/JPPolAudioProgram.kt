/*
 * Holds one serializable audio program in which every field but programSlug may be null, and
 * exposes its published clips as podcast episodes.
 */
package dk.jp.android.entities.audio.jppolAudio.program

import dk.jp.android.entities.audio.jppolAudio.clip.JPPolAudioClip
import kotlinx.serialization.Serializable

@Serializable
data class JPPolAudioProgram(
    val accessRequirement: String?,
    val clips: List<JPPolAudioClip>?,
    val description: String?,
    val descriptionHtml: String?,
    val episodeCount: Int?,
    val imageUrl: String?,
    val isRetired: Boolean?,
    val language: String?,
    val lastEpisodeId: String?,
    val lastEpisodePublishedAt: String?,
    val programId: String?,
    val programSlug: String,
    val programType: String?,
    val seasonCount: Int?,
    val subtitle: String?,
    val title: String?
) {
    /**
     * Has no backing field, so it is not serialized and is recomputed on each read: null clips
     * gives an empty list, and unpublished clips are dropped, so three clips with two published
     * yield two episodes.
     */
    val podcastEpisodes: List<JPPolAudioClip>
        get() = clips?.filter { it.isPublished } ?: listOf()
}
