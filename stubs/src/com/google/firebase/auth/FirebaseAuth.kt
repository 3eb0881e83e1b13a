// Stand-in for Firebase Authentication (not served here): signs the app in anonymously on this
// device and hands out an ID token for the signed-in user; nothing is sent anywhere.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser ?: FirebaseUser(UUID.randomUUID().toString()).also { currentUser = it }
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String) {
    /** A token naming the user and when it was issued. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult("$uid.${System.currentTimeMillis()}"))
}

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()
