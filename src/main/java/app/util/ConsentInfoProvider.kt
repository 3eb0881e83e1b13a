/*
 * Supplies app, device and consent details for the ConsentInfo contract, using a private
 * "application" preferences file and the consent management object. Construction loads or creates
 * a persistent random UUID and reads package version data once, so later calls to getAppInfo,
 * getDeviceInformation and getConsentStatus reuse those cached values. Consent answers come from
 * the consent management object at call time. The flag recording that a choice was made lives in
 * the shared preferences. getAppLogHeader combines the cached version label with live package and
 * Build values.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import consent.AbstractConsentManagement
import app.model.AppInfo
import app.model.ConsentStatus
import androidx.core.content.pm.PackageInfoCompat
import auth.ConsentInfo
import dk.jp.jpauthmanager.entities.bff.accessManagement.DeviceInformation
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal class ConsentInfoProvider(
    private val applicationContext: Context,
    private val abstractConsentManagement: AbstractConsentManagement
) : ConsentInfo {

    private lateinit var applicationID: String
    /**
     * Must be initialized before the init block, because property initializers and init blocks run
     * in declaration order and loadOrCreateApplicationId reads this and applicationIdKey.
     */
    private val preferences: SharedPreferences = applicationContext.getSharedPreferences("application", Context.MODE_PRIVATE)
    private val applicationIdKey: String = "APPLICATION_ID_KEY"

    init {
        loadOrCreateApplicationId()
    }

    /**
     * Built once during construction, after the init block; the version values stay as they were
     * read at that point.
     */
    private var appInfo = createAppInfo()

    override fun getAppInfo(): AppInfo {
        return appInfo
    }

    override fun getAppDataForLabel(): String {
        val appInfo = getAppInfo()
        // Example: versionName "1.2.3" and versionCode 45 give "1.2.3 (45)".
        return "${appInfo.versionName} (${appInfo.versionCode})"
    }

    override fun getDeviceInformation(): DeviceInformation {
        val device = "${Build.MANUFACTURER} ${Build.MODEL}"

        return DeviceInformation(applicationID, device)
    }

    override fun getConsentStatus(): Flow<ConsentStatus> {

        return flow {
            val appId = if (::applicationID.isInitialized) applicationID else "99999999-9999-9999-9999-999999999999"
            val hasPersonalisationConsent = abstractConsentManagement.isSendingTrackingInfoToSnowplowEnabled()
            // The stored id is exposed only when the tracking check returns true; otherwise every
            // caller gets the same fixed all-nines value instead of a per-install id.
            val identifier = if (hasPersonalisationConsent) appId else "99999999-9999-9999-9999-999999999999"

            val consentStatus = ConsentStatus(identifier)
            // Emits a single value and then completes; the consent check runs again on the IO
            // dispatcher, through flowOn, each time the flow is collected.
            emit(consentStatus)
        }.flowOn(Dispatchers.IO)
    }

    override fun setConsentSelectionHasBeenMade(chosen: Boolean) {
        // apply writes to disk asynchronously, but the in-memory preferences hold the value
        // immediately, so a following get returns it.
        preferences.edit().putBoolean("consentHasBeenChosenKey", chosen).apply()
    }

    override fun getConsentSelectionHasBeenMade(): Boolean {
        // Defaults to false when no choice has ever been stored.
        return preferences.getBoolean("consentHasBeenChosenKey", false)
    }

    override fun hasConsent(): Boolean = abstractConsentManagement.isGemiusCookiesEnabled()

    override fun getAppLogHeader(): String {
        val pm = applicationContext.packageManager
        // Falls back to an empty label if the package lookup throws NameNotFoundException; the
        // rest of the header is still built.
        val appName = try {
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                pm.getApplicationInfo(
                    applicationContext.applicationInfo.packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(applicationContext.applicationInfo.packageName, 0)
            }
            pm.getApplicationLabel(appInfo)
        } catch (_: PackageManager.NameNotFoundException) {
            ""
        }

        val packageName = applicationContext.packageName
        val appVersion = getAppDataForLabel()
        val deviceManufacturer = Build.MANUFACTURER
        val deviceModel = Build.MODEL
        val osVersion = Build.VERSION.RELEASE

        // Starts with three blank lines and a dashed separator so the header stands apart from
        // preceding log text; the OS line has no trailing newline.
        val header = buildString {
            append("\n\n\n")
            append("----------------------------------------------------\n")
            append("App: ").append(appName).append(" ($packageName)\n")
            append("Version: ").append(appVersion).append("\n")
            append("Device: ").append(deviceManufacturer).append(", ").append(deviceModel).append("\n")
            append("OS: ").append(osVersion)
        }

        return header
    }

    private fun createAppInfo(): AppInfo {
        val packageInfo: PackageInfo? = getPackageInfo()
        val versionName: String? = packageInfo?.versionName
        // PackageInfoCompat gives the long version code on every API level.
        val versionCode: Long? = if (packageInfo != null) PackageInfoCompat.getLongVersionCode(packageInfo) else null

        return AppInfo("Android", versionName, versionCode.toString())
    }

    private fun getPackageInfo(): PackageInfo? {
        val packageName: String = applicationContext.packageName
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                applicationContext.packageManager.getPackageInfo(packageName, 0)
            }
        } catch (e: Exception) {
            // Any lookup failure yields null, which createAppInfo turns into missing version
            // fields.
            null
        }
    }

    private fun loadOrCreateApplicationId() {
        // Reuses the id saved by an earlier run, so it stays the same across launches until the
        // app's data is cleared.
        var id = preferences.getString(applicationIdKey, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            preferences.edit().putString(applicationIdKey, id).apply()
        }
        applicationID = id
    }
}
