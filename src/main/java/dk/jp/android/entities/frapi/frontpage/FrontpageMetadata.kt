package dk.jp.android.entities.frapi.frontpage

import kotlinx.serialization.Serializable

/**
 * Colours are hex without '#', e.g. "ffffff".
 */
@Serializable
data class FrontpageMetadata(
    val color: String? = null,
    val sectionId: Int? = null,
    val fixedHeaderColor: String? = null,
    val trackingId: String? = null,
) {
    /**
     * The colour of the space between blocks: a fixed header colour wins over the page colour.
     */
    val frontpageBackgroundColor: String?
        get() = fixedHeaderColor ?: color
}
