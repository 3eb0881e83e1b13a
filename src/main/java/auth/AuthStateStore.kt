package auth

import android.content.Context
import net.openid.appauth.AuthState

/**
 * Holds the AppAuth state of the current login. It lives as long as the manager that owns it.
 */
class AuthStateStore(@Suppress("UNUSED_PARAMETER") context: Context) {

    var authState: AuthState = AuthState()
        private set

    fun isAuthorized(): Boolean = authState.isAuthorized

    fun clear() {
        authState = AuthState()
    }

    fun serialize(): String = authState.jsonSerializeString()
}
