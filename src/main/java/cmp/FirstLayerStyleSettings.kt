package cmp

/**
 * Every field may be null, so readers must handle each one being absent.
 */
data class FirstLayerStyleSettings(
    val layout: BannerLayoutData?,
    val headerImage: HeaderImage?,
    val title: TitleSettings?,
    val message: MessageSettings?,
    val buttonLayout: ButtonLayout?,
    val backgroundColor: Int?,
    val cornerRadius: Int?,
    val overlayColor: Int?
)
