// Stand-in for Firebase Crashlytics (not served here): keeps logs, exceptions and keys in memory;
// nothing is uploaded.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

/**
 * Keeps logs, recorded exceptions and custom keys in memory in public lists rather than sending
 * crash reports to Crashlytics.
 */
class FirebaseCrashlytics private constructor() {
    val logs = mutableListOf<String>()
    val exceptions = mutableListOf<Throwable>()
    val customKeys = mutableMapOf<String, Any>()

    fun log(message: String) { logs += message }
    var collectionEnabled = true
        private set

    /** Exceptions are kept only while collection is on. */
    fun recordException(throwable: Throwable) { if (collectionEnabled) exceptions += throwable }
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) { collectionEnabled = enabled }
    fun setCustomKey(key: String, value: String) { customKeys[key] = value }
    fun setCustomKey(key: String, value: Boolean) { customKeys[key] = value }
    fun setCustomKey(key: String, value: Int) { customKeys[key] = value }
    fun setCustomKey(key: String, value: Long) { customKeys[key] = value }
    fun setCustomKey(key: String, value: Float) { customKeys[key] = value }
    fun setCustomKey(key: String, value: Double) { customKeys[key] = value }

    companion object {
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance(): FirebaseCrashlytics = instance
    }
}

val Firebase.crashlytics: FirebaseCrashlytics get() = FirebaseCrashlytics.getInstance()
