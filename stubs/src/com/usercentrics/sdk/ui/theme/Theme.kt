// Stand-in for the Usercentrics consent SDK (not served here): the banner's colours, from the settings'
// customization with the app's style settings on top.
package com.usercentrics.sdk.ui.theme

import android.graphics.Color
import cmp.GeneralStyleSettings
import com.usercentrics.sdk.v2.settings.data.UsercentricsCustomization

data class Theme(val textColor: Int, val backgroundColor: Int, val accentColor: Int) {
    companion object {
        fun create(customization: UsercentricsCustomization?, styleSettings: GeneralStyleSettings?) = Theme(
            textColor = styleSettings?.textColor ?: customization?.textColor ?: Color.rgb(0x30, 0x30, 0x30),
            backgroundColor = styleSettings?.layerBackgroundColor ?: customization?.layerBackgroundColor ?: Color.WHITE,
            accentColor = styleSettings?.linkColor ?: customization?.primaryColor ?: Color.rgb(0x00, 0x45, 0xA5),
        )
    }
}
