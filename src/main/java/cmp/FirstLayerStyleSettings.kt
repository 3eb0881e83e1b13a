package cmp

import com.usercentrics.sdk.ButtonLayout
import com.usercentrics.sdk.MessageSettings
import com.usercentrics.sdk.TitleSettings
import com.usercentrics.sdk.UsercentricsLayout as BannerLayoutData

/**
 * Every field may be null, so readers must handle each one being absent.
 */
data class FirstLayerStyleSettings(
    val layout: BannerLayoutData? = null,
    val headerImage: HeaderImage? = null,
    val title: TitleSettings? = null,
    val message: MessageSettings? = null,
    val buttonLayout: ButtonLayout? = null,
    val backgroundColor: Int? = null,
    val cornerRadius: Int? = null,
    val overlayColor: Int? = null
)
