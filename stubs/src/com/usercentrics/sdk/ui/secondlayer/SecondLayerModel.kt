// Stand-in for the Usercentrics consent SDK (not served here): what the second layer is built from.
package com.usercentrics.sdk.ui.secondlayer

import android.content.Context
import android.view.View
import cmp.BannerImage
import com.usercentrics.sdk.LegalLinksSettings
import com.usercentrics.sdk.ui.coordinator.Coordinator
import com.usercentrics.sdk.ui.coordinator.SecondLayerRequest
import com.usercentrics.sdk.ui.predefinedui.ButtonConfig
import com.usercentrics.sdk.ui.predefinedui.PredefinedUIConsentManager
import com.usercentrics.sdk.ui.session.SessionState
import com.usercentrics.sdk.ui.theme.Theme
import com.usercentrics.sdk.v2.settings.data.UsercentricsLabels

data class SecondLayerModel(
    val context: Context,
    val sessionState: SessionState,
    val localeSource: PredefinedUIConsentManager,
    val themeProvider: Theme,
    val externalLinkConfig: LegalLinksSettings,
    val externalTexts: UsercentricsLabels,
    val viewToShow: View?,
    val layerRequest: SecondLayerRequest,
    val logo: BannerImage?,
    val buttonConfig: ButtonConfig,
    val theme: Theme,
    val useDialogLayout: Boolean,
    val coordinator: Coordinator,
    val presentationMode: LegalLinksSettings,
    val statusBarColorOverride: Int?,
)
