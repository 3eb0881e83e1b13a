package dk.jp.android.features.articleList

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics

/**
 * Hands the user's consent to Firebase: the ad consents of Analytics' consent mode, the analytics
 * storage that Remote Config's targeting reads, and Crashlytics' collection.
 */
class JPAnalyticsManager private constructor() {

    fun setAdCollectionConsent(granted: Boolean) = setConsent(granted, ConsentType.AD_STORAGE, ConsentType.AD_USER_DATA)

    fun setTailoredAdsConsent(granted: Boolean) = setConsent(granted, ConsentType.AD_PERSONALIZATION)

    fun enableRemoteConfig(enabled: Boolean) = setConsent(enabled, ConsentType.ANALYTICS_STORAGE)

    fun enableCrashCollection(enabled: Boolean) = Firebase.crashlytics.setCrashlyticsCollectionEnabled(enabled)

    private fun setConsent(granted: Boolean, vararg types: ConsentType) =
        Firebase.analytics.setConsent(types.associateWith { if (granted) ConsentStatus.GRANTED else ConsentStatus.DENIED })

    companion object {
        private val instance = JPAnalyticsManager()

        /** One manager for the app; Firebase keeps the settings. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context) = instance
    }
}
