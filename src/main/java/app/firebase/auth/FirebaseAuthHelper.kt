package app.firebase.auth

import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlinx.coroutines.tasks.await

/**
 * Signs the app in to Firebase, anonymously when no user is signed in, and hands out the user's
 * ID token for backend calls.
 */
class FirebaseAuthHelper {

    /** The signed-in user's ID token, or null when signing in or getting the token fails. */
    suspend fun getIdToken(): String? = try {
        val auth = Firebase.auth
        val user = auth.currentUser ?: auth.signInAnonymously().await().user
        user?.getIdToken(false)?.await()?.token
    } catch (e: Exception) {
        JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
        null
    }

    private companion object {
        const val TAG = "FirebaseAuthHelper"
    }
}
