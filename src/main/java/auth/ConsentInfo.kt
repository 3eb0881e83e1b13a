package auth

import app.model.AppInfo
import app.model.ConsentStatus
import dk.jp.jpauthmanager.entities.bff.accessManagement.DeviceInformation
import kotlinx.coroutines.flow.Flow

/**
 * App, device and consent details that the auth manager, analytics and settings read.
 */
interface ConsentInfo {
    fun getAppInfo(): AppInfo

    fun getAppDataForLabel(): String

    fun getDeviceInformation(): DeviceInformation

    fun getConsentStatus(): Flow<ConsentStatus>

    fun setConsentSelectionHasBeenMade(chosen: Boolean)

    fun getConsentSelectionHasBeenMade(): Boolean

    fun getAppLogHeader(): String

    /** Whether the user let the audience measurement set its cookies. */
    fun hasConsent(): Boolean
}
