// Stand-in for the Usercentrics consent SDK (not served here): keeps each service's consent and whether
// the user has answered, in SharedPreferences of the settings id; builds what the banner shows.
package com.usercentrics.sdk

import android.content.Context
import com.usercentrics.sdk.ui.PredefinedUIResponse
import com.usercentrics.sdk.ui.predefinedui.PredefinedUIConsentManager
import com.usercentrics.sdk.ui.predefinedui.PredefinedUIFactoryHolder
import com.usercentrics.sdk.ui.predefinedui.StoredConsents
import com.usercentrics.sdk.ui.predefinedui.UiHolder
import com.usercentrics.sdk.v2.settings.data.UsercentricsCategory
import com.usercentrics.sdk.v2.settings.data.UsercentricsService
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings
import java.util.UUID

class UsercentricsSDK(context: Context, options: UsercentricsOptions) {

    val settings: UsercentricsSettings = UsercentricsSettings.DEFAULT
    private val preferences = context.getSharedPreferences("usercentrics-" + options.settingsId, Context.MODE_PRIVATE)

    /** One id per install, as the SDK keeps it. */
    val controllerId: String = preferences.getString(KEY_CONTROLLER_ID, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_CONTROLLER_ID, it).apply() }

    /** A service nobody has answered for counts as denied. */
    fun getConsents(): List<UsercentricsServiceConsent> = settings.services.map {
        val type = if (preferences.contains(KEY_INTERACTION)) UsercentricsConsentType.EXPLICIT else UsercentricsConsentType.IMPLICIT
        UsercentricsServiceConsent(it.templateId, preferences.getBoolean(it.templateId, false), it.dataProcessor, type, settings.version)
    }

    /** The services and categories the settings hold. */
    fun getCMPData() = UsercentricsCMPData(settings.services, settings.categories)

    fun readyStatus() = UsercentricsReadyStatus(!preferences.contains(KEY_INTERACTION), getConsents())

    fun acceptAll(): List<UsercentricsServiceConsent> = save(UserInteraction.ACCEPT_ALL, true)

    fun denyAll(): List<UsercentricsServiceConsent> = save(UserInteraction.DENY_ALL, false)

    private fun save(interaction: UserInteraction, status: Boolean): List<UsercentricsServiceConsent> {
        val editor = preferences.edit()
        settings.services.forEach { editor.putBoolean(it.templateId, status) }
        editor.putString(KEY_INTERACTION, interaction.name).apply()
        return getConsents()
    }

    /** The banner's content for the current settings and consents; variant and layout key select nothing here. */
    fun fetchUIFactory(variant: String?, layoutKey: String?, callback: (PredefinedUIFactoryHolder) -> Unit) {
        val factory = UiHolder(settings, PredefinedUIConsentManager(this))
        callback(PredefinedUIFactoryHolder(factory, StoredConsents(settings.categories.map { it.categorySlug }, getConsents())))
    }

    /** The answer when the banner is closed without a choice: the stored consents, unchanged. */
    fun closed() = PredefinedUIResponse(UserInteraction.NO_INTERACTION, getConsents(), controllerId)

    private companion object {
        const val KEY_CONTROLLER_ID = "controllerId"
        const val KEY_INTERACTION = "userInteraction"
    }
}

data class UsercentricsCMPData(val services: List<UsercentricsService>, val categories: List<UsercentricsCategory>)
