package consent

import auth.AuthManager
import auth.ConsentInfo
import kotlinx.coroutines.flow.first

/**
 * The ids tracking may send: the install's id and the user's SSO id with tracking consent, otherwise a
 * placeholder id and no user.
 */
class ConsentDependentIdentification(
    private val consentManagement: AbstractConsentManagement,
    private val authManager: AuthManager,
    private val deviceInfo: ConsentInfo
) {
    /** A UUID string: the install's id with consent, else the placeholder id. */
    suspend fun fetchId(): String = deviceInfo.getConsentStatus().first().identifier

    /** The logged-in user's SSO id with consent; null without consent or login. */
    fun userId(): String? =
        if (consentManagement.isSendingTrackingInfoToSnowplowEnabled()) authManager.observeAccessData().value.ssoId else null
}
