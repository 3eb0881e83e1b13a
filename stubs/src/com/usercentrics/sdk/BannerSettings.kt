// Stand-in for the Usercentrics consent SDK (not served here): how the app styles the banner; the style
// classes themselves are the SDK copies in cmp/.
package com.usercentrics.sdk

import cmp.FirstLayerStyleSettings
import cmp.GeneralStyleSettings

data class BannerSettings(
    val general: GeneralStyleSettings? = null,
    val firstLayerStyling: FirstLayerStyleSettings? = null,
    val secondLayerStyling: SecondLayerStyleSettings? = null,
    val variantName: String? = null,
)
