package dk.jp.android.entities.frapi.frontpage

import kotlinx.serialization.Serializable

/**
 * Colours are hex without '#'. The section colours belong to the zone's header bar, the content
 * colours to its articles.
 */
@Serializable
data class ZoneMetadata(
    val sectionBackgroundColor: String? = null,
    val contentBackgroundColor: String? = null,
    val contentTextColor: String? = null,
    val sectionTextColor: String? = null,
    val displayLayout: ZoneDisplayLayout? = null,
) {
    // Without a section colour the header takes the content colours, so (null, "ffffff", null,
    // "000000") gives a white header with black text.
    val headerColor: String?
        get() = sectionBackgroundColor ?: contentBackgroundColor

    val headerFontColor: String?
        get() = sectionTextColor ?: contentTextColor
}
