/*
 * Bundles fetched settings, services, legal-basis text, active variant and user location; only
 * overrides and services are exposed.
 */
package cmp

import com.usercentrics.sdk.v2.location.data.UsercentricsLocation
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization
import com.usercentrics.sdk.models.settings.UsercentricsVariant

data class UsercentricsCMPData(
    private val settings: UsercentricsSettings,
    private val services: List<*>,
    private val legalBasis: LegalBasisLocalization,
    private val activeVariant: UsercentricsVariant,
    private val userLocation: UsercentricsLocation
) {
    /**
     * Computed once at construction, so a null settings.overrides becomes an empty list and
     * getOverrides never returns null.
     */
    private val settingsOverrides: List<*> = settings.overrides ?: emptyList<Any?>()

    fun getOverrides(): List<*> {
        return settingsOverrides
    }

    fun getServices(): List<*> {
        return services
    }
}
