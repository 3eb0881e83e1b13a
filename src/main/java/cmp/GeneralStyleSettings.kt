package cmp

import com.usercentrics.sdk.BannerFont as FontSettings
import com.usercentrics.sdk.LegalLinksSettings as PresentationMode
import com.usercentrics.sdk.ToggleStyleSettings

/**
 * Everything defaults to null, so callers can set any subset by name.
 */
data class GeneralStyleSettings(
    val textColor: Int? = null,
    val layerBackgroundColor: Int? = null,
    val layerBackgroundSecondaryColor: Int? = null,
    val linkColor: Int? = null,
    val tabColor: Int? = null,
    val bordersColor: Int? = null,
    val toggleStyleSettings: ToggleStyleSettings? = null,
    val font: FontSettings? = null,
    val logo: BannerImage? = null,
    val links: PresentationMode? = null,
    val disableSystemBackButton: Boolean? = null,
    val statusBarColor: Int? = null,
    val windowFullscreen: Boolean? = null
)
