/*
 * Holds optional general styling: text, background, link, tab, border and status bar colors,
 * toggle style, font, logo, legal links and window behavior, every field defaulting to null.
 */
package cmp

import com.usercentrics.sdk.BannerFont
import com.usercentrics.sdk.LegalLinksSettings
import com.usercentrics.sdk.ToggleStyleSettings

data class GeneralStyleSettings(
    val textColor: Int? = null,
    val layerBackgroundColor: Int? = null,
    val layerBackgroundSecondaryColor: Int? = null,
    val linkColor: Int? = null,
    val tabColor: Int? = null,
    val bordersColor: Int? = null,
    val toggleStyleSettings: ToggleStyleSettings? = null,
    val font: BannerFont? = null,
    val logo: BannerImage? = null,
    val links: LegalLinksSettings? = null,
    val disableSystemBackButton: Boolean? = null,
    val statusBarColor: Int? = null,
    val windowFullscreen: Boolean? = null
)
