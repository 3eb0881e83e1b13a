package dk.jp.android.entities.frapi.frontpage.article

import kotlinx.serialization.Serializable

/**
 * How a teaser is drawn in the app. Colours are hex without '#'.
 */
@Serializable
data class NativeAppDesign(
    val listSeparatorColor: String? = null,
    val markerBackgroundColor: String? = null,
    val markerBorderColor: String? = null,
    val markerDisplayName: String? = null,
    val markerFontColor: String? = null,
    val mostReadRankColor: String? = null,
    val nativeAppTeaser: String? = null,
    val titleFontColor: String? = null,
)
