// Stand-in for the Usercentrics consent SDK (not served here): what the SDK hands the banner (texts,
// colours, the consent actions and the stored consents).
package com.usercentrics.sdk.ui.predefinedui

import com.usercentrics.sdk.LegalLinksSettings
import com.usercentrics.sdk.UserInteraction
import com.usercentrics.sdk.UsercentricsSDK
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.ui.PredefinedUIResponse
import com.usercentrics.sdk.ui.theme.Theme
import com.usercentrics.sdk.v2.settings.data.TextConfig
import com.usercentrics.sdk.v2.settings.data.UsercentricsLabels
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings

class PredefinedUIFactoryHolder(private val factory: UiHolder, private val storedConsents: StoredConsents?) {
    fun getFactory() = factory
    fun getStoredConsents() = storedConsents
}

class UiHolder(settings: UsercentricsSettings, val localeSource: PredefinedUIConsentManager) {
    private val predefinedUISettings = PredefinedUISettings(settings)
    val themeProvider = Theme.create(settings.getCustomization(), null)
    val content = PredefinedUIContent(
        PredefinedUICustomization(themeProvider, ButtonConfig(themeProvider, settings.getLabels()), LegalLinksSettings.BOTH),
        settings.getLabels(),
    )

    fun getSettings() = predefinedUISettings
}

class PredefinedUISettings(private val data: UsercentricsSettings) {
    fun getData() = data
}

class PredefinedUIContent(val customization: PredefinedUICustomization, val externalTexts: UsercentricsLabels)

class PredefinedUICustomization(val theme: Theme, val buttonConfig: ButtonConfig, val externalLinkConfig: LegalLinksSettings)

class ButtonConfig(val colorConfig: Theme, val externalTextConfig: UsercentricsLabels)

/** The banner's buttons: each stores the choice and answers with the consents that follow. */
class PredefinedUIConsentManager(private val sdk: UsercentricsSDK) {
    fun acceptAll() = PredefinedUIResponse(UserInteraction.ACCEPT_ALL, sdk.acceptAll(), sdk.controllerId)
    fun denyAll() = PredefinedUIResponse(UserInteraction.DENY_ALL, sdk.denyAll(), sdk.controllerId)
    fun close() = sdk.closed()
}

class StoredConsents(private val categoryKeys: List<String>, private val consents: List<UsercentricsServiceConsent>) {
    fun getCategoryKeys() = categoryKeys
    fun getConsents() = consents
}

class CategoryKeys(val keys: List<String>)

/** The banner's read access to the SDK's settings. */
class ConsentServiceBridge(private val sdk: UsercentricsSDK) {
    fun templateIdsIn(categorySlug: String): Set<String> =
        sdk.settings.services.filter { it.categorySlug == categorySlug }.map { it.templateId }.toSet()
}

/** The consents stored when the banner opened, listed by category; cleared when the banner goes. */
object ConsentHandler {
    var categoryKeys: CategoryKeys? = null
        private set
    var toggleLabels: TextConfig? = null
        private set
    private var bridge: ConsentServiceBridge? = null
    private var consents: List<UsercentricsServiceConsent> = emptyList()

    fun initialize(keys: CategoryKeys, consents: List<UsercentricsServiceConsent>, bridge: ConsentServiceBridge, toggleLabels: TextConfig?) {
        categoryKeys = keys
        this.consents = consents
        this.bridge = bridge
        this.toggleLabels = toggleLabels
    }

    fun consentsIn(categorySlug: String): List<UsercentricsServiceConsent> {
        val templateIds = bridge?.templateIdsIn(categorySlug) ?: return emptyList()
        return consents.filter { it.templateId in templateIds }
    }

    fun clear() {
        categoryKeys = null
        toggleLabels = null
        bridge = null
        consents = emptyList()
    }
}
