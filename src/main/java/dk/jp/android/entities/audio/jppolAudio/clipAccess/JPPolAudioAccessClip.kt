/*
 * Serializable holder of four nullable strings describing access details for one audio clip.
 */
package dk.jp.android.entities.audio.jppolAudio.clipAccess

import kotlinx.serialization.Serializable

@Serializable
data class JPPolAudioAccessClip(
    val accessToken: String?,
    val audioUrl: String?,
    val authReason: String?,
    val partnerToken: String?
)
