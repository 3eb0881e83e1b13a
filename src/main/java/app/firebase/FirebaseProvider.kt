package app.firebase

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Hands out the Firebase services the app reads, set up once.
 */
interface FirebaseProvider {
    val remoteConfig: FirebaseRemoteConfig

    val firestore: FirebaseFirestore
}
