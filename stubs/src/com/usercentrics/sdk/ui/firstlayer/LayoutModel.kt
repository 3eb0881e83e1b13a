// Stand-in for the Usercentrics consent SDK (not served here): what the first layer is built from.
package com.usercentrics.sdk.ui.firstlayer

import cmp.BannerImage
import cmp.FirstLayerStyleSettings
import com.usercentrics.sdk.LegalLinksSettings
import com.usercentrics.sdk.UsercentricsLayout
import com.usercentrics.sdk.ui.coordinator.Coordinator
import com.usercentrics.sdk.ui.predefinedui.PredefinedUIConsentManager
import com.usercentrics.sdk.ui.session.SessionState
import com.usercentrics.sdk.ui.theme.Theme
import com.usercentrics.sdk.v2.settings.data.UsercentricsLabels

data class LayoutModel(
    val layout: UsercentricsLayout,
    val theme: Theme,
    val localeSource: PredefinedUIConsentManager,
    val colorConfig: Theme,
    val sdkTheme: Theme,
    val firstLayerStyling: FirstLayerStyleSettings?,
    val logo: BannerImage?,
    val presentationMode: LegalLinksSettings,
    val coordinator: Coordinator,
    val sessionState: SessionState,
    val useDialogLayout: Boolean,
    val externalTextConfig: UsercentricsLabels,
    val statusBarColorOverride: Int?,
)
