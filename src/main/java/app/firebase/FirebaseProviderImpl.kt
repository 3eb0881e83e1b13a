/*
 * Builds the default Remote Config instance once, with the given settings, when the provider is
 * created; Firestore is fetched from Firebase on each read.
 */
package app.firebase

import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.remoteConfig

class FirebaseProviderImpl(
    remoteConfigSettings: FirebaseRemoteConfigSettings,
) : FirebaseProvider {
    /**
     * The settings are applied once, before any fetch goes through this provider.
     */
    override val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig.apply {
        setConfigSettingsAsync(remoteConfigSettings)
    }

    /**
     * A getter, not a stored field, so every access asks Firebase for its default instance.
     */
    override val firestore: FirebaseFirestore
        get() = Firebase.firestore
}
