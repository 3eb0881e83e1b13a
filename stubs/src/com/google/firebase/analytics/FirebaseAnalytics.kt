// Stand-in for Firebase Analytics (not served here): keeps events and user properties in memory;
// nothing is uploaded.
package com.google.firebase.analytics

import android.os.Bundle
import com.google.firebase.Firebase

/**
 * Keeps logged events, user properties and consent in memory instead of uploading them;
 * getInstance takes no Context here, unlike Firebase's FirebaseAnalytics.getInstance(context).
 */
class FirebaseAnalytics private constructor() {
    val events = mutableListOf<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String?>()
    var collectionEnabled = true
        private set

    fun logEvent(name: String, params: Bundle?) { if (collectionEnabled) events += name to params }
    fun setUserProperty(name: String, value: String?) { userProperties[name] = value }
    fun setAnalyticsCollectionEnabled(enabled: Boolean) { collectionEnabled = enabled }

    /** The consent mode: each type's latest status. */
    val consent = mutableMapOf<ConsentType, ConsentStatus>()
    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) { consent += consentSettings }

    enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }

    companion object {
        private val instance = FirebaseAnalytics()
        @JvmStatic fun getInstance(): FirebaseAnalytics = instance
    }
}

val Firebase.analytics: FirebaseAnalytics get() = FirebaseAnalytics.getInstance()

class ParametersBuilder {
    val bundle = Bundle()
    fun param(key: String, value: String) = bundle.putString(key, value)
    fun param(key: String, value: Long) = bundle.putLong(key, value)
    fun param(key: String, value: Double) = bundle.putDouble(key, value)
}

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) =
    logEvent(name, ParametersBuilder().apply(block).bundle)
