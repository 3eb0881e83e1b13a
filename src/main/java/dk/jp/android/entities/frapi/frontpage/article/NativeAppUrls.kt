package dk.jp.android.entities.frapi.frontpage.article

import kotlinx.serialization.Serializable

/**
 * Image rendition URLs, plus the aspect of the image (e.g. 16 and 9) for its placeholder.
 */
@Serializable
data class NativeAppUrls(
    val small: String? = null,
    val thumb: String? = null,
    val large: String? = null,
    val medium: String? = null,
    val aspectWidth: Int? = null,
    val aspectHeight: Int? = null,
)
