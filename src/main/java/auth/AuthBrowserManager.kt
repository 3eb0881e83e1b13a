package auth

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.closeQuietly
import qj.ApiClient
import kotlin.coroutines.resume

class LogoutRequest(private val request: Request, private val manager: AuthBrowserManager) {

    suspend fun invoke() {
        var response: Response? = null
        try {
            response = ApiClient.httpClient().newCall(request).execute()
            // Only a 200 response clears the stored state and user info. Any other status asks for
            // tokens again instead.
            if (response.code == 200) {
                manager.stateStore.clear()
                manager.userInfoProvider.clear()
                manager.loadUserSessionFor()
            } else {
                manager.requestTokensFor()
            }
        } catch (e: Exception) {
            JPLog.logError(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        } finally {
            // Runs on every path, including after a logged exception, so the response is always
            // closed.
            response?.closeQuietly()
        }
    }
}

class EndSessionHandler(private val manager: AuthBrowserManager) {

    suspend fun invoke(coroutineScope: CoroutineScope) {
        val endSessionUrl = manager.discoveryUri
        if (endSessionUrl != null) {
            // The state is cleared before the activity is checked, so it stays cleared even when
            // the error below is logged.
            manager.stateStore.clear()
            val activity = manager.activityRef?.get()
            if (activity != null) {
                manager.browserCallback?.let { activity.launchEndSession(it, endSessionUrl) }
                manager.loadUserSessionFor()
                return
            }
        }
        // Reached when there is no end session url or the hosting activity is gone
        val exceptionE = java.lang.Exception("E/OAuthAuthManagerCommon: Both endSessionUrl and logoutUri are null").fillInStackTrace()
        JPLog.logError(manager.crashlytics, "OAuthAuthManagerCommon", exceptionE)
    }
}

class RequestBodyBuilder(
    private val manager: AuthBrowserManager,
    private val cont: CancellableContinuation<RequestBody?>
) {

    suspend fun invoke() {
        val tokens = manager.loadSessionOf()
        // No session resumes with a null body rather than failing.
        val body = if (tokens != null) {
            manager.getUserAccessDataOf().buildRequestBody(tokens)
        } else null
        cont.resume(body)
    }
}

class BodyErrorLogger(private val manager: AuthBrowserManager) : (Throwable?) -> Unit {

    /**
     * Null means completion without failure, so nothing is logged.
     */
    fun logFailure(e: Throwable?) {
        if (e != null) {
            JPLog.logError(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        }
    }

    override fun invoke(e: Throwable?) = logFailure(e)
}

class FreshTokensFetcher(
    private val manager: AuthBrowserManager,
    private val cont: CancellableContinuation<Tokens?>
) {

    class AuthCallback(
        private val refresh: Boolean,
        private val manager: AuthBrowserManager,
        private val cont: CancellableContinuation<Tokens?>
    ): AuthState.AuthStateAction {

        override fun execute(accessToken: String?, idToken: String?, exception: AuthorizationException?) {
            JPLog.debug("ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\nauthorizationException: $exception.")

            exception?.let {

                // refresh was read before the token call, so failures while offline are not
                // reported to crashlytics.
                if(refresh) {
                    JPLog.logError(manager.crashlytics, "OAuthAuthManagerCommon", it.fillInStackTrace())
                }

                // Only error code 2002 starts the end-session check. It runs in manager.scope on
                // IO, so this callback resumes without waiting for it.
                if (it.code == 2002) {
                    manager.scope.launch(Dispatchers.IO) {
                        manager.checkEndSession()
                    }
                }
                JPLog.debug("ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\nexception: $it\nresume.")
                // Any authorization error gives the caller null tokens. The return keeps cont from
                // being resumed a second time below.
                cont.resume(null)
                return
            }

            JPLog.debug("ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\nidToken received: ${idToken != null},\naccessToken received: ${accessToken != null}\nresume.")

            val tokens = Tokens(
                idToken = idToken,
                accessToken = accessToken
            )
            cont.resume(tokens)
        }
    }

    suspend fun invoke() {
        JPLog.debug("ACCESS_MANAGEMENT_LOG", "getFreshTokens() initiating.")
        // Connectivity is read once, before the call, and passed into the callback.
        val refresh = NetworkConnectivityMonitor.isConnected()
        manager.stateStore.authState().performActionWithFreshTokens(manager.authService, AuthCallback(refresh, manager, cont))
    }
}

class FreshTokensErrorLogger(private val manager: AuthBrowserManager) : (Throwable?) -> Unit {

    fun logFailure(e: Throwable?) {
        if (e != null) {
            JPLog.logError(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        }
    }

    override fun invoke(e: Throwable?) = logFailure(e)
}

class TimedTokenFetch(
    private val manager: AuthBrowserManager,
    private val cont: CancellableContinuation<Tokens?>
) {

    class TokenFetchRunner(private val manager: AuthBrowserManager) {

        suspend fun invoke(): Tokens? =
            try {
                manager.fetchFreshTokens()
            } catch (e: Exception) {
                JPLog.logError(Firebase.crashlytics, "OAuthAuthManagerCommon", e, "")
                null
            }
    }

    suspend fun invoke() {
        val timeout = ManagerAuthBrowser.getSecondsTimeout()
        // Errors inside the runner become null. If the timeout elapses, withTimeout throws out of
        // invoke and cont is not resumed here.
        val tokens = withTimeout(timeout) {
            TokenFetchRunner(manager).invoke()
        }
        cont.resume(tokens)
    }
}

class TokensErrorLogger(private val manager: AuthBrowserManager) : (Throwable?) -> Unit {

    fun logFailure(e: Throwable?) {
        if (e != null) {
            JPLog.logError(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        }
    }

    override fun invoke(e: Throwable?) = logFailure(e)
}

class TokensFetcher(
    private val manager: AuthBrowserManager,
    private val cont: CancellableContinuation<Tokens?>
) {

    suspend fun invoke() {
        // Resumes with whatever is loaded, including null.
        val tokens = manager.loadSessionOf()
        cont.resume(tokens)
    }
}

class LogoutErrorLogger(private val manager: AuthBrowserManager) : (Throwable?) -> Unit {

    fun logFailure(e: Throwable?) {
        if (e != null) {
            JPLog.logError(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        }
    }

    override fun invoke(e: Throwable?) = logFailure(e)
}

class SessionRefreshJob(private val manager: AuthBrowserManager) {

    suspend fun invoke() {
        manager.checkLoginResult()
    }
}
