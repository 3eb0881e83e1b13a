// Stand-in for Firebase Remote Config (not served here): fetches nothing; answers the values a test
// sets (activated by the next fetchAndActivate), else the static defaults ("" / false).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase

class FirebaseRemoteConfig private constructor() {
    @Volatile private var active: Map<String, String> = emptyMap()
    @Volatile var settings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    /** Activates the values last set by a test; true when that changed the active values. */
    fun fetchAndActivate(): Task<Boolean> {
        val fetched = pending
        val changed = fetched != active
        active = fetched
        return Tasks.forResult(changed)
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue = FirebaseRemoteConfigValue(active[key])

    fun getKeysByPrefix(prefix: String): Set<String> = active.keys.filterTo(sortedSetOf()) { it.startsWith(prefix) }

    companion object {
        private val instance = FirebaseRemoteConfig()
        @Volatile private var pending: Map<String, String> = emptyMap()

        @JvmStatic fun getInstance(): FirebaseRemoteConfig = instance

        /** For tests: the values a fetch would bring; the next fetchAndActivate makes them active. */
        @JvmStatic fun setTestValues(values: Map<String, String>) {
            pending = values.toMap()
        }
    }
}

val Firebase.remoteConfig: FirebaseRemoteConfig get() = FirebaseRemoteConfig.getInstance()

operator fun FirebaseRemoteConfig.get(key: String): FirebaseRemoteConfigValue = getValue(key)
