package dk.jp.android.entities.frapi.frontpage.article

import kotlinx.serialization.Serializable

/**
 * A teaser image and its renditions.
 */
@Serializable
data class Image(
    val caption: String? = null,
    val credit: String? = null,
    val id: String? = null,
    val nativeAppUrls: NativeAppUrls? = null,
)
