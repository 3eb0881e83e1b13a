package auth

import android.app.Activity
import android.content.Intent
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.StateFlow
import okhttp3.RequestBody

/**
 * Login, logout and the user's access rights, as the app sees them.
 */
interface AuthManager {

    /** The user's current access data; updated after every login, logout and refresh. */
    fun observeAccessData(): StateFlow<UserAccessData>

    /** A readable summary of the stored user info and auth state, for logs. */
    fun getUserInfo(): String

    /** Takes the browser's redirect back to the app (null when the launcher gave no data). */
    suspend fun handleAuthorizationResponse(intent: Intent?)

    suspend fun loadSession()

    suspend fun restoreSession()

    suspend fun login(callingActivity: WeakReference<Activity>)

    suspend fun logout(callingActivity: WeakReference<Activity>)

    /** Hands the manager a host for later login and logout flows without starting either. */
    suspend fun registerActivity(activity: WeakReference<out AuthHost>)

    suspend fun refreshAccessRights()

    suspend fun checkWatchDeviceLimit(): Boolean

    suspend fun getIdToken(): String?

    /** Fresh tokens, or null when there is no session. */
    suspend fun getTokens(): Tokens?

    /** The body that access-checked backend calls send, or null when there is no session. */
    suspend fun requestBody(): RequestBody?
}
