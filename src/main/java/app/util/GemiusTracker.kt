/*
 * Wraps the Gemius audience SDK for page-view measurement. Construction configures the SDK only
 * when ConfigValues returns a script identifier, and asks the SDK for its user agent, which
 * arrives later through a callback. Every write to enableGemiusCookies re-runs the tracking setup.
 * sendAudienceEvent sends a full page view only when SDK logging is on and consent is given.
 */
package app.util

import android.content.Context
import app.config.LogTags
import auth.ConsentInfo
import com.gemius.sdk.Config
import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent
import com.gemius.sdk.audience.AudienceConfig
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import kotlin.properties.Delegates
import startup.SdkInitializer

class GemiusTracker(applicationContext: Context, private val deviceInformationInterface: ConsentInfo) {

    /**
     * This is set only from the SDK callback. userAgent returns null until then, and stays null if
     * the callback delivers null.
     */
    private lateinit var gemiusUserAgent: String

    // Re-applies the SDK configuration whenever the cookie setting changes
    var enableGemiusCookies by Delegates.observable(false) { _, _, _ ->
        initSdk()
    }

    val userAgent: String?
        get() = if (::gemiusUserAgent.isInitialized) gemiusUserAgent else null

    /**
     * Any exception here is logged to Crashlytics instead of thrown, so construction completes
     * even when SDK setup fails.
     */
    init {
        try {
            val initiate = isTrackingAllowed()
            if (ConfigValues.getString("p9Oan7OPv0P64w7leEL.heUVzSaFJVuD5OO0K9Agv1n.l7") != null) {
                SdkInitializer.initialize(applicationContext)
                Config.setAppInfo(JpApplication.context.packageName, "5.7.6")
                // sendAudienceEvent checks this logging flag before it sends anything.
                Config.setLoggingEnabled(initiate)
                initSdk()
                Config.getSdkUserAgent(JpApplication.context) { userAgent: String? ->
                    if (userAgent != null) {
                        this.gemiusUserAgent = userAgent
                    }
                }
            } else {
                // Without the identifier, logging is switched off, which makes sendAudienceEvent
                // skip sending.
                Config.setLoggingEnabled(false)
            }
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, LogTags.gemius(), e.fillInStackTrace(), "initiation failed")
        }
    }

    private fun isTrackingAllowed() =
        !"p9Oan7OPv0P64w7leEL.heUVzSaFJVuD5OO0K9Agv1n.l7".isBlank()

    /**
     * This runs at construction and on every write to enableGemiusCookies, even when the value is
     * unchanged. It does nothing while ConfigValues returns no identifier.
     */
    private fun initSdk() {
        ConfigValues.getString("p9Oan7OPv0P64w7leEL.heUVzSaFJVuD5OO0K9Agv1n.l7")?.let { gemiusIdentifier ->
            val audienceSettings: AudienceConfig = AudienceConfig.getSingleton()
            audienceSettings.setHitCollectorHost("https://gadk.hit.gemius.pl")
            audienceSettings.setScriptIdentifier(gemiusIdentifier)
            try {
                Config.setUserTrackingEnabled(enableGemiusCookies)
                // Turning cookies off also clears the tracking cookies the SDK has already stored.
                if (!enableGemiusCookies) {
                    Config.clearTrackingCookies(JpApplication.context)
                }
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, LogTags.gemius(), e.fillInStackTrace())
            }
        }
    }

    fun sendAudienceEvent(applicationContext: Context) {
        try {
            // Both gates must pass: the SDK logging flag set during construction, and the current
            // consent from the injected ConsentInfo. Failures are logged, never thrown.
            if (Config.isLoggingEnabled() && deviceInformationInterface.hasConsent()) {
                val event: AudienceEvent = AudienceEvent(applicationContext)
                event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW)
                event.sendEvent()
            }
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, LogTags.gemius(), e.fillInStackTrace())
        }
    }
}
