/*
 * Holds optional styling for the first consent layer: layout, header image, title, message,
 * buttons, colors and corner radius, each null unless set.
 */
package cmp

import com.usercentrics.sdk.ButtonLayout
import com.usercentrics.sdk.MessageSettings
import com.usercentrics.sdk.TitleSettings
import com.usercentrics.sdk.UsercentricsLayout

data class FirstLayerStyleSettings(
    val layout: UsercentricsLayout? = null,
    val headerImage: HeaderImage? = null,
    val title: TitleSettings? = null,
    val message: MessageSettings? = null,
    val buttonLayout: ButtonLayout? = null,
    val backgroundColor: Int? = null,
    val cornerRadius: Int? = null,
    val overlayColor: Int? = null
)
