/*
 * Runs OpenID Connect login and logout in a browser tab for an Android host, and keeps a published
 * access-data state in step with the session. AuthBrowserManager fetches the discovery document,
 * builds the authorization intent, and handles the redirect by exchanging the code for tokens. It
 * then hands the tokens to AccessManagementRepository, whose answers are written to shared
 * preferences and pushed into the StateFlow returned by observeAccessData. Each small helper class
 * runs one step inside a suspendCancellableCoroutine that the manager launches on IO, and resumes
 * the waiting caller with the result; the logger classes are attached as completion handlers and
 * send failures to crashlytics. The pieces share the AuthStateStore, the weakly held host, the
 * pending login intent and the atomic flags, and subclasses supply the AppAuth configuration and a
 * hook called once discovery succeeds.
 */
package auth

import access.AccessManagementRepository
import access.UserInfoProvider
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import app.auth.config.OpenIdConnectAuthManagerConfiguration
import app.network.HttpClientHolder
import app.serialization.SerializationInterface
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import dk.jp.jpauthmanager.entities.bff.accessManagement.AccessManagementResponse
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserSession
import dk.jp.jpauthmanager.entities.internal.AccessManagementResponseState
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import dk.jp.jpauthmanager.entities.internal.UserInfo
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors
import net.openid.appauth.AuthorizationException.TokenRequestErrors
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthorizationServiceDiscovery
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.closeQuietly
import org.json.JSONObject
import tokens.TokenStore

/**
 * Sends a prepared logout HTTP request. On status 200 it wipes the stored auth state and the
 * cached user info, then reloads the session; any other status resets the session instead.
 */
class LogoutRequest(private val request: Request, private val manager: AuthBrowserManager) {

    suspend fun invoke() {
        var response: Response? = null
        try {
            // execute() blocks the calling thread, so invoke must run on a background dispatcher.
            // An exception here or in the session calls below is logged and not rethrown.
            response = HttpClientHolder.okHttpClient().newCall(request).execute()
            if (response.code == 200) {
                manager.stateStore.clear()
                manager.userInfoProvider.clear()
                manager.loadSession()
            } else {
                manager.resetSession()
            }
        } catch (e: Exception) {
            JPLog.logCrash(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        } finally {
            // Runs whether the status branch finished or threw. The response is null only when
            // execute itself failed.
            response?.closeQuietly()
        }
    }
}

/**
 * Handles a rejected refresh token. With a logout redirect URI and a live host, it clears the auth
 * state, opens the end-session page in the custom tab if one is set, and reloads the session.
 */
class EndSessionHandler(private val manager: AuthBrowserManager) {

    suspend fun invoke(coroutineScope: CoroutineScope) {
        val endSessionUrl = manager.logoutRedirectUri
        if (endSessionUrl != null) {
            // The state is cleared before the host is checked, so a vanished host still leaves the
            // user logged out locally, and the crash entry below is still written.
            manager.stateStore.clear()
            val activity = manager.activityRef?.get()
            if (activity != null) {
                // If customTabsIntent has not been set, no page opens, but loadSession below still
                // runs.
                manager.customTabsIntent?.let { activity.launchEndSession(it, endSessionUrl) }
                // The store is now cleared, so isLoggedIn is false and loadSession refreshes
                // access data with empty tokens.
                manager.loadSession()
                return
            }
        }
        // Reached when there is no end session url or the hosting activity is gone
        JPLog.logCrash(manager.crashlytics, "OAuthAuthManagerCommon", Exception("E/OAuthAuthManagerCommon: Both endSessionUrl and logoutUri are null").fillInStackTrace())
    }
}

/**
 * Resumes its continuation with a request body built from the session tokens. It resumes with null
 * when no user is logged in or when the token refresh fails or times out.
 */
class RequestBodyBuilder(
    private val manager: AuthBrowserManager,
    private val cont: CancellableContinuation<RequestBody?>
) {

    suspend fun invoke() {
        val tokens = manager.loadSessionTokens()
        val body = if (tokens != null) {
            manager.accessRepository.buildRequestBody(tokens)
        } else null
        cont.resume(body)
    }
}

/**
 * Completion handler for the requestBody job. A null cause means the job finished normally and
 * nothing is logged; any other cause, cancellation included, goes to crashlytics.
 */
class BodyErrorLogger(private val manager: AuthBrowserManager) : (Throwable?) -> Unit {

    fun logFailure(e: Throwable?) {
        if (e != null) {
            JPLog.logCrash(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        }
    }

    override fun invoke(e: Throwable?) = logFailure(e)
}

/**
 * Asks AppAuth for a usable access token and id token, refreshing through the authorization
 * service when needed. The continuation resumes from the callback and not from invoke.
 */
class FreshTokensFetcher(
    private val manager: AuthBrowserManager,
    private val cont: CancellableContinuation<Tokens?>
) {

    /**
     * Resumes the continuation exactly once per callback: with null on any exception, and
     * otherwise with the tokens it received.
     */
    class AuthCallback(
        private val isConnected: Boolean,
        private val manager: AuthBrowserManager,
        private val cont: CancellableContinuation<Tokens?>
    ): AuthState.AuthStateAction {

        override fun execute(accessToken: String?, idToken: String?, exception: AuthorizationException?) {
            JPLog.logDebug("ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\nauthorizationException: $exception.")

            exception?.let {

                // isConnected was read before the token call, so failures while offline are not
                // reported to crashlytics.
                if(isConnected) {
                    JPLog.logCrash(manager.crashlytics, "OAuthAuthManagerCommon", it.fillInStackTrace())
                }

                // Only INVALID_GRANT (2002) starts the end-session check. It runs in manager.coroutineScope on
                // IO, so this callback resumes without waiting for it.
                if (it.code == TokenRequestErrors.INVALID_GRANT.code) {
                    manager.coroutineScope.launch(Dispatchers.IO) {
                        manager.checkEndSession()
                    }
                }
                JPLog.logDebug("ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\nexception: $it\nresume.")
                cont.resume(null)
                return
            }

            JPLog.logDebug("ACCESS_MANAGEMENT_LOG", "performActionWithFreshTokens(authorizationService)\nidToken received: ${idToken != null},\naccessToken received: ${accessToken != null}\nresume.")

            // Either token may still be null on success; they are passed on as received.
            val tokens = Tokens(
                idToken = idToken,
                accessToken = accessToken
            )
            cont.resume(tokens)
        }
    }

    suspend fun invoke() {
        JPLog.logDebug("ACCESS_MANAGEMENT_LOG", "getFreshTokens() initiating.")
        // Connectivity is sampled once, before the request, so the callback can decide whether a
        // failure is worth reporting.
        val isConnected = NetworkConnectivityMonitor.instance.isConnected()
        // The callback may fire after this coroutine has already finished. The continuation stays
        // suspended until the callback resumes it.
        manager.stateStore.authState.performActionWithFreshTokens(manager.authService, AuthCallback(isConnected, manager, cont))
    }
}

/**
 * Completion handler for the fetchFreshTokens job. Only a non-null cause, meaning failure or
 * cancellation, is logged.
 */
class FreshTokensErrorLogger(private val manager: AuthBrowserManager) : (Throwable?) -> Unit {

    fun logFailure(e: Throwable?) {
        if (e != null) {
            JPLog.logCrash(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        }
    }

    override fun invoke(e: Throwable?) = logFailure(e)
}

/**
 * Caps a fresh-token fetch at getSecondsTimeout. For example, if the AppAuth callback never
 * arrives, withTimeoutOrNull gives up after 10 seconds and the caller is resumed with null.
 */
class TimedTokenFetch(
    private val manager: AuthBrowserManager,
    private val cont: CancellableContinuation<Tokens?>
) {

    /**
     * Turns any exception from fetchFreshTokens into null. It logs to Firebase.crashlytics, which
     * is the same default instance the manager holds.
     */
    class TokenFetchRunner(private val manager: AuthBrowserManager) {

        suspend fun invoke(): Tokens? =
            try {
                manager.fetchFreshTokens()
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, "OAuthAuthManagerCommon", e, "")
                null
            }
    }

    suspend fun invoke() {
        val timeout = AuthBrowserManager.getSecondsTimeout()
        // Errors inside the runner become null, and so does an elapsed timeout.
        val tokens = withTimeoutOrNull(timeout) {
            TokenFetchRunner(manager).invoke()
        }
        cont.resume(tokens)
    }
}

/**
 * Completion handler for the loadSessionTokens job. A null cause is skipped and any other cause is
 * logged.
 */
class TokensErrorLogger(private val manager: AuthBrowserManager) : (Throwable?) -> Unit {

    fun logFailure(e: Throwable?) {
        if (e != null) {
            JPLog.logCrash(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        }
    }

    override fun invoke(e: Throwable?) = logFailure(e)
}

/**
 * Resumes the caller with the session tokens as they are, so a logged-out user gets null.
 */
class TokensFetcher(
    private val manager: AuthBrowserManager,
    private val cont: CancellableContinuation<Tokens?>
) {

    suspend fun invoke() {
        val tokens = manager.loadSessionTokens()
        cont.resume(tokens)
    }
}

/**
 * Same logging pattern as the other handlers: only a non-null completion cause is recorded.
 */
class LogoutErrorLogger(private val manager: AuthBrowserManager) : (Throwable?) -> Unit {

    fun logFailure(e: Throwable?) {
        if (e != null) {
            JPLog.logCrash(manager.crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace())
        }
    }

    override fun invoke(e: Throwable?) = logFailure(e)
}

/**
 * Wraps loadSession as an object with a single suspend invoke.
 */
class SessionRefreshJob(private val manager: AuthBrowserManager) {

    suspend fun invoke() {
        manager.loadSession()
    }
}

/**
 * The serialization interface and the configuration are shared by the user info provider and the
 * repository, while deviceInformationInterface goes only to the repository.
 */
abstract class AuthBrowserManager(
    val applicationContext: Context,
    private val serializationInterface: SerializationInterface,
    private val openIdConnectAuthManagerConfiguration: OpenIdConnectAuthManagerConfiguration,
    private val deviceInformationInterface: ConsentInfo,
) : AuthManager {
    /**
     * The single source for isLoggedIn, the id token and token refresh. It is internal so that the
     * helper classes above can clear it and read it.
     */
    internal val stateStore = AuthStateStore(applicationContext)

    /**
     * Because this is lazy, the subclass's appAuthConfiguration() runs on first use, after the
     * subclass has finished constructing, and not inside this constructor.
     */
    private val authServiceLazy: Lazy<AuthorizationService> = lazy { AuthorizationService(applicationContext, appAuthConfiguration()) }
    internal val crashlytics: FirebaseCrashlytics = Firebase.crashlytics
    // Starts in the loading state while a login or logout is running
    private val sessionFlowLazy: Lazy<MutableStateFlow<UserAccessData>> = lazy {
        // The lazy runs on first access to the flow. By then the in-progress flags declared
        // further down are initialized, which an eager initializer here could not rely on.
        MutableStateFlow(prepareUserAccessData(null, loginInProgress.value || logoutInProgress.value))
    }
    val openIdConfig: OpenIdConnectAuthManagerConfiguration = openIdConnectAuthManagerConfiguration
    internal val userInfoProvider: UserInfoProvider = UserInfoProvider(applicationContext, serializationInterface)
    // To get the user's access data
    private val accessRepositoryLazy: Lazy<AccessManagementRepository> = lazy {
        val userInfo = userInfoProvider.userInfo
        // The seed response is built from cached user info and preference values, so the
        // repository starts with the last known access before any network refresh.
        val userSessionObject = UserSession(hasWatchDeviceLimit(), getWatchUserSessionId(browserPrefs))
        val userAccessObject = UserAccess(hasGrantAccess(),userInfo.hasAdFreeAccess,hasGrantAccessOffline,hasGrantAccessLight(),userInfo.hasGiftGrant,userInfo.hasReadingListGrant,userSessionObject)
        // This seed always claims no session limit.
        val userSessionLimit = false
        val userInfoObject = dk.jp.jpauthmanager.entities.bff.accessManagement.UserInfo(userInfo.emailAddress, userInfo.nameOfUser, userInfo.ssoId)
        val accessManagementResponse = AccessManagementResponse(
            userSessionLimit,
            userAccessObject,
            userInfoObject
        )

        AccessManagementRepository(
            applicationContext,
            serializationInterface,
            deviceInformationInterface,
            openIdConnectAuthManagerConfiguration,
            accessManagementResponse
        )
    }
    /**
     * If parsing throws, the error is logged and this stays null, which makes EndSessionHandler
     * skip opening the end-session page.
     */
    val logoutRedirectUri: Uri? =
        try {
            Uri.parse(openIdConnectAuthManagerConfiguration.logoutRedirectUri)
        } catch (e: Exception) {
            JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", e, "")
            null
        }

    private val tokenStore = TokenStore()
    /**
     * Both flags feed the inProgress field of every UserAccessData built from here.
     */
    private val loginInProgress = atomic(false)
    private val logoutInProgress = atomic(false)
    /**
     * Set when building the login intent or launching it throws. launchBrowser then shows the
     * not-supported message when no intent is pending.
     */
    private var browserNotSupported = atomic(false)
    var customTabsIntent: CustomTabsIntent? = null
    /**
     * Held weakly so the manager never keeps a destroyed activity alive. Every reader falls back
     * when get() returns null. It is set by login, logout and registerActivity.
     */
    internal var activityRef: WeakReference<out AuthHost>? = null
    /**
     * Written on an OkHttp callback thread by createLoginIntent and read by launchBrowser. It
     * stays null until discovery succeeds, so a login before that launches nothing.
     */
    private var pendingIntent: Intent? = null
    /**
     * The string form used by endSession, where a blank value counts as no URL.
     */
    var endSessionUrl: String? = openIdConnectAuthManagerConfiguration.logoutRedirectUri

    internal val accessRepository: AccessManagementRepository
        get() = accessRepositoryLazy.value
    private val sessionFlow: MutableStateFlow<UserAccessData>
        get() = sessionFlowLazy.value
    /**
     * Callers get a read-only view of the flow that publishAccessState writes.
     */
    override fun observeAccessData(): StateFlow<UserAccessData> = sessionFlow

    val authService: AuthorizationService
        get() = authServiceLazy.value

    /**
     * A diagnostic string combining the cached user info with the serialized auth state.
     */
    override fun getUserInfo(): String {
        val userInfo = userInfoProvider.userInfo

        return "UserInfo: $userInfo\nStateInfo: ${stateStore.serialize()}"
    }

    /**
     * The private "auth_browser" preferences are fetched on every access. They hold the browser
     * package, the device-limit flag and the watch session id.
     */
    val browserPrefs: SharedPreferences
        get() = applicationContext.getSharedPreferences("auth_browser", Context.MODE_PRIVATE)

    fun getBrowserPackageName(): String? = browserPrefs.getString("browser_packagename", null)

    fun setBrowserPackageName(packageName: String?) {
        browserPrefs.edit().putString("browser_packagename", packageName).apply()
    }

    /**
     * apply() writes in the background, but the in-memory value is visible at once to
     * isWatchDeviceLimitReached.
     */
    private fun setWatchDeviceLimitReached(value: Boolean) {
        browserPrefs.edit().putBoolean("watchDeviceLimitReached", value).apply()
    }

    fun isWatchDeviceLimitReached(): Boolean = browserPrefs.getBoolean("watchDeviceLimitReached", false)

    open fun hasGrantAccess(): Boolean = userInfoProvider.userInfo.grantAccess

    open fun hasGrantAccessLight(): Boolean = userInfoProvider.userInfo.grantAccessLight

    open fun hasAdFreeAccess(): Boolean = userInfoProvider.userInfo.hasAdFreeAccess

    open fun hasGiftGrant(): Boolean = userInfoProvider.userInfo.hasGiftGrant

    fun hasReadingListGrant(): Boolean = userInfoProvider.userInfo.hasReadingListGrant

    /**
     * True only for a logged-out user whose cached info still grants access. For example, not
     * logged in with grantAccess true gives true, and logged in gives false.
     */
    val hasGrantAccessOffline: Boolean get() {
        return !isLoggedIn() && hasGrantAccess()
    }

    open fun hasWatchDeviceLimit(): Boolean = isWatchDeviceLimitReached()

    open fun isLoggedIn(): Boolean = stateStore.isAuthorized()

    /**
     * Order of work: start discovery, which returns at once because OkHttp runs it in the
     * background; subscribe to the repository state; then force a refresh with empty tokens for a
     * logged-out user.
     */
    fun initSession() {
        createLoginIntent()

        // The collector runs in a scope that is not tied to any host. Each call, including one
        // made through restoreSession, adds another collector.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            accessRepository.stateFlow.collect { state ->
                publishAccessState(state)
            }
        }

        if (!isLoggedIn()) {
            // A logged-in user gets no refresh from this method.
            coroutineScope.launch(Dispatchers.IO) {
                refreshAccessData(Tokens(null, null), true)
            }
        }
    }

    /**
     * Clears the local auth state first, so the refresh below runs as a logged-out user and the
     * published data falls back to anonymous access.
     */
    internal suspend fun resetSession() {
        stateStore.clear()

        refreshAccessData(Tokens(null, null))
    }

    private suspend fun refreshAccessData(
        tokens: Tokens,
        forceRefresh: Boolean = false,
    ) {
        // coroutineScope also waits for the launched child, so the caller resumes only after the
        // repository refresh has been published.
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    publishAccessState(accessRepository.refresh(tokens, forceRefresh))
                    continuation.resume(Unit)
                }
                // A cancellation without a cause is not recorded.
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }
    }

    /**
     * Persists the device-limit flag and the watch session id from the response first. A
     * response-less state leaves both untouched but is still published.
     */
    private fun publishAccessState(state: AccessManagementResponseState) {
        // The answer's watch session is what the device-limit flag reads
        state.accessManagementResponse?.let {
            setWatchDeviceLimitReached(it.userAccess?.userSession?.deviceLimitReached == true)
            setWatchUserSessionId(browserPrefs, it.userAccess?.userSession?.sessionId)
        }
        // The flow is updated in a new scope on Main, so this method returns before subscribers
        // see the new value.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
            sessionFlow.value = prepareUserAccessData(
                state.accessManagementResponse,
                loginInProgress.value || logoutInProgress.value
            )
        }
    }

    /**
     * Reads the persisted flag written by the last publishAccessState; it makes no server call.
     */
    override suspend fun checkWatchDeviceLimit(): Boolean =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    continuation.resume(isWatchDeviceLimitReached())
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }

    /**
     * A forced refresh using fresh tokens when the user is logged in, and empty tokens when logged
     * out or when the token fetch fails or times out.
     */
    override suspend fun refreshAccessRights() {
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    refreshAccessData(loadSessionTokens() ?: Tokens(null, null), true)
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }
    }

    /**
     * Returns the stored id token without attempting a refresh, so it may have expired.
     */
    override suspend fun getIdToken(): String? =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    continuation.resume(stateStore.authState.idToken)
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }

    private suspend fun loadUserInfo(): UserInfo =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    continuation.resume(userInfoProvider.userInfo)
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }

    private suspend fun loadAccessState(): AccessManagementResponseState =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    continuation.resume(accessRepository.stateFlow.value)
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }

    private suspend fun awaitLoginIntent() {
        kotlinx.coroutines.coroutineScope {
            launch(Dispatchers.Default) {
                createLoginIntent()
            }
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.Default) {
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { }
            }
        }
    }

    // Decides on the main thread whether the browser flow may start for the attached host
    suspend fun canStartBrowserFlow(): Boolean =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.Main) {
                    // The weak reference is cleared once the host activity has been collected, so
                    // this then resumes with false.
                    continuation.resume(activityRef?.get() != null)
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }

    /**
     * While a host is alive, work launched through this property runs in the host's scope;
     * otherwise it runs in a new standalone scope.
     */
    internal val coroutineScope: CoroutineScope
        get() = activityRef?.get()?.coroutineScope ?: CoroutineScope(EmptyCoroutineContext)

    /**
     * With a non-blank end-session URL and a stored id token, it calls that URL with id_token_hint
     * on IO and then resets. A blank URL or a missing id token both lead to a plain reset on Main.
     */
    private suspend fun endSession() {
        kotlinx.coroutines.coroutineScope {
            try {
                val endSessionUrl = endSessionUrl?.takeIf { it.isNotBlank() }
                val job = if (endSessionUrl != null) {
                    val idToken = stateStore.authState.idToken
                    if (idToken != null) {
                        // toHttpUrl throws on a malformed URL. The catch below then treats the
                        // failure like an unsupported browser.
                        val url = endSessionUrl.toHttpUrl().newBuilder()
                            .addQueryParameter("id_token_hint", idToken)
                            .build()
                        val request = Request.Builder()
                            .url(url)
                            .get()
                            .build()
                        // The try only covers building the request. A failure inside this job
                        // surfaces from the enclosing coroutineScope to the caller of endSession.
                        launch(Dispatchers.IO) {
                            HttpClientHolder.okHttpClient().newCall(request).execute().close()
                            resetSession()
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }

                // A null job means no end-session request was sent, so the session is only reset
                // locally.
                if (job == null) {
                    launch(Dispatchers.Main) {
                        resetSession()
                    }
                }
            } catch (e: Exception) {
                activityRef?.get()?.showBrowserNotSupported()
                browserNotSupported.value = true
            }
        }
    }

    /**
     * Handles the redirect intent returned from the browser. A null intent is logged and ends in a
     * reset.
     */
    override suspend fun handleAuthorizationResponse(intent: Intent?) {
        if (intent == null) {
            // The first frame of a fresh Throwable names this method, and it is put into the
            // logged message.
            val element = Throwable().stackTrace[0]
            JPLog.logCrash(
                crashlytics,
                "OAuthAuthManagerCommon",
                Exception("E/OAuthAuthManagerCommon: $element: unexpected intent call").fillInStackTrace()
            )
            resetSession()
            return
        }

        val response = AuthorizationResponse.fromIntent(intent)
        val exception = AuthorizationException.fromIntent(intent)
        // Records the result of the authorization step in the AuthState before any token exchange.
        stateStore.authState.update(response, exception)
        if (exception == null && response != null) {
            // The token exchange completes in a callback, so this path returns at once and never
            // reaches the resetSession() call at the end of this method.
            authService.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, tokenException ->
                stateStore.authState.update(tokenResponse, tokenException)
                // On success a forced refresh runs with the new tokens, so access rights are
                // fetched for the logged-in user.
                if (tokenResponse != null) {
                    crashlytics.log("I/OAuthAuthManagerCommon: SUCCESS resp: $tokenResponse")
                    coroutineScope.launch(Dispatchers.IO) {
                        refreshAccessData(Tokens(tokenResponse.idToken, tokenResponse.accessToken), true)
                    }
                } else {
                    // On failure the serialized auth state is attached to crash reports as a
                    // custom key.
                    crashlytics.setCustomKey("authState", stateStore.serialize())
                    coroutineScope.launch(Dispatchers.IO) {
                        if (tokenException != null) {
                            handleAuthorizationError(tokenException)
                        } else {
                            resetSession()
                        }
                    }
                }
            }
            // Only the path where both a response and no exception are present returns here; every
            // other outcome falls through to resetSession().
            return
        }

        // With no exception and no response, only a log entry is written. Both failure branches
        // then reset the session.
        if (exception != null) {
            handleAuthorizationError(exception)
        } else {
            JPLog.logCrash(
                crashlytics,
                "OAuthAuthManagerCommon",
                Exception("E/OAuthAuthManagerCommon: empty authorization response").fillInStackTrace()
            )
        }
        resetSession()
    }

    /**
     * AppAuth exceptions compare by type and code, so these checks match the library's constant
     * error instances. For the listed errors the user is shown the configured message and the
     * session is ended; every error is logged.
     */
    private suspend fun handleAuthorizationError(exception: AuthorizationException) {
        // For these errors the user is told and the session is ended
        if (exception == AuthorizationRequestErrors.OTHER || exception == AuthorizationRequestErrors.STATE_MISMATCH ||
            exception == AuthorizationRequestErrors.CLIENT_ERROR || exception == AuthorizationRequestErrors.SERVER_ERROR ||
            exception == AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE
        ) {
            // The Toast needs a context from the host's view and is posted to the main executor.
            // Without a live host no message is shown, but endSession still runs.
            val context = activityRef?.get()?.view?.context
            if (context != null) {
                ContextCompat.getMainExecutor(context).execute {
                    Toast.makeText(context, openIdConfig.errorMessage, Toast.LENGTH_LONG).show()
                }
            }
            endSession()
        }
        JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", exception.fillInStackTrace())
    }

    /**
     * activityRef is replaced only when the activity is an AuthHost; otherwise the previously
     * registered host is used.
     */
    override suspend fun login(callingActivity: WeakReference<Activity>) {
        (callingActivity.get() as? AuthHost)?.let { activityRef = WeakReference(it) }

        if (canStartBrowserFlow()) {
            launchBrowser()
        }
    }

    /**
     * Ends the session only while a live host is registered; otherwise it returns without clearing
     * anything.
     */
    override suspend fun logout(callingActivity: WeakReference<Activity>) {
        (callingActivity.get() as? AuthHost)?.let { activityRef = WeakReference(it) }

        if (!canStartBrowserFlow()) {
            return
        }
        endSession()
    }

    /**
     * With no host it does nothing. With a pending intent it records the browser package and
     * launches the login. Without one it shows the not-supported message only if that flag is set;
     * otherwise it does nothing.
     */
    fun launchBrowser() {
        val host = activityRef?.get() ?: return
        try {
            val intent = pendingIntent
            if (intent != null) {
                getBrowserPackageName()?.let { pkg ->
                    crashlytics.setCustomKey(
                        "BrowserPackageName",
                        pkg
                    )
                }
                host.loginLauncher.launch(intent)
            } else if (browserNotSupported.value) {
                host.showBrowserNotSupported()
            }
        } catch (e: Exception) {
            host.showBrowserNotSupported()
            browserNotSupported.value = true
        }
    }

    // Supplied by the concrete auth manager and handed to the authorization service
    abstract fun appAuthConfiguration(): AppAuthConfiguration

    /**
     * Asynchronous: the call returns at once, and the discovery result later lands in
     * pendingIntent on an OkHttp thread.
     */
    private fun createLoginIntent() {
        val request = Request.Builder()
            .url(openIdConfig.discoveryUrl)
            .build()

        HttpClientHolder.okHttpClient()
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace(), "createLoginIntent() failed")
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseCode = response.code
                    val responseBody = response.body
                    // On a non-2xx status or a missing body the failure is logged, and
                    // pendingIntent keeps its previous value.
                    if (!response.isSuccessful || responseBody == null) {
                        crashlytics.log(
                            "OAuthAuthManagerCommon: createLoginIntent() failed\n" +
                                "responseCode=$responseCode\n" +
                                "responseBody=$responseBody"
                        )
                        return
                    }

                    // Parse failures are already logged inside prepareDiscoveryConfig.
                    val discoveryConfig = prepareDiscoveryConfig(responseBody) ?: return

                    try {
                        // The "site" parameter is sent only when it is configured and non-blank.
                        val extraParams = buildMap<String, String> {
                            openIdConfig.site.takeIf { it.isNotBlank() }?.let { put("site", it) }
                        }

                        val authRequest = AuthorizationRequest.Builder(
                            discoveryConfig,
                            openIdConfig.clientId,
                            "code",
                            Uri.parse(openIdConfig.redirectUri)
                        )
                            .setAdditionalParameters(extraParams)
                            .setScopes(openIdConfig.scope)
                            .setPrompt(openIdConfig.prompt)
                            .build()
                        // Stores the browser that AppAuth picked, so launchBrowser can attach it
                        // to crash reports.
                        setBrowserPackageName(authService.browserDescriptor.packageName)
                        pendingIntent = authService.getAuthorizationRequestIntent(authRequest)

                        // The subclass hook runs only after the intent is ready.
                        startAuthorization(discoveryConfig)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace(), "Browser not supported")
                        // Any failure while building the request or the intent marks the browser
                        // as unsupported for launchBrowser.
                        browserNotSupported.value = true
                    }
                }
            })
    }

    abstract fun startAuthorization(discoveryConfig: AuthorizationServiceConfiguration)

    /**
     * string() consumes the body, so it can be read only once. Invalid JSON or a document that
     * AppAuth rejects yields null.
     */
    private fun prepareDiscoveryConfig(responseBody: ResponseBody): AuthorizationServiceConfiguration? =
        try {
            val discoveryJson = JSONObject(responseBody.string())
            AuthorizationServiceConfiguration(AuthorizationServiceDiscovery(discoveryJson))
        } catch (e: Exception) {
            JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", e, "")
            null
        }

    /**
     * Builds the published snapshot from one of two sources. Without a response it uses cached
     * user info and local flags; with a response it takes access flags, name and email from the
     * server answer. Login state, the device-limit flag and ssoId always come from local state.
     */
    private fun prepareUserAccessData(response: AccessManagementResponse?, inProgress: Boolean): UserAccessData {
        if (response == null) {
            val loggedIn = isLoggedIn()
            val grantAccess = hasGrantAccess()
            val grantAccessLight = hasGrantAccessLight()
            val name = userName
            val email = userEmail
            val adFree = hasAdFreeAccess()
            val watchDeviceLimit = hasWatchDeviceLimit()
            // Building the repository lazily or reading its state can throw. In that case IP
            // access falls back to the offline-grant rule.
            val ipAccess = try {
                accessRepository.stateFlow.value.accessManagementResponse?.userAccess?.hasIPAccess == true
            } catch (e: Exception) {
                hasGrantAccessOffline
            }
            val readingList = hasReadingListGrant()
            val gift = hasGiftGrant()
            val ssoId = userInfoProvider.userInfo.ssoId
            return UserAccessData(
                inProgress, loggedIn, grantAccess, grantAccessLight, name, email,
                adFree, watchDeviceLimit, ipAccess, readingList, gift, ssoId
            )
        }
        return UserAccessData(
            inProgress,
            isLoggedIn(),
            response.userAccess?.hasAccess == true,
            response.userAccess?.hasJPLokalAccess == true,
            response.userInfo?.nameOfUser,
            response.userInfo?.emailAddress,
            response.userAccess?.hasAdFreeAccess == true,
            isWatchDeviceLimitReached(),
            response.userAccess?.hasIPAccess == true,
            response.userAccess?.hasReadingListAccess == true,
            response.userAccess?.hasGiftAccess == true,
            userInfoProvider.userInfo.ssoId
        )
    }

    open val userEmail: String?
        get() = userInfoProvider.userInfo.emailAddress

    /**
     * An absent name becomes an empty string.
     */
    open val userName: String
        get() = userInfoProvider.userInfo.nameOfUser.orEmpty()

    /**
     * A non-forced refresh with the session tokens, or with empty tokens when there are none.
     */
    override suspend fun loadSession() {
        refreshAccessData(loadSessionTokens() ?: Tokens(null, null))
    }

    override suspend fun restoreSession() {
        initSession()
    }

    /**
     * Replaces the host without checking whether an activity is already registered.
     */
    override suspend fun registerActivity(activity: WeakReference<out AuthHost>) {
        activityRef = activity
    }

    /**
     * The tokens come from loadSessionTokens through TokensFetcher. Unlike the neighbouring
     * methods, this one attaches no cancellation or completion logger.
     */
    override suspend fun getTokens(): Tokens? =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    TokensFetcher(this@AuthBrowserManager, continuation).invoke()
                }
            }
        }

    /**
     * Failures of the builder job are logged by BodyErrorLogger once the job completes.
     */
    override suspend fun requestBody(): RequestBody? =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    RequestBodyBuilder(this@AuthBrowserManager, continuation).invoke()
                }.invokeOnCompletion(BodyErrorLogger(this@AuthBrowserManager))
            }
        }

    /**
     * The logged-in user's tokens, refreshed when needed; null without a login or when the refresh
     * fails or times out.
     */
    internal suspend fun loadSessionTokens(): Tokens? {
        // Returning early skips the AppAuth call and its 10-second timeout for logged-out users.
        if (!isLoggedIn()) return null
        return kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    TimedTokenFetch(this@AuthBrowserManager, continuation).invoke()
                }.invokeOnCompletion(TokensErrorLogger(this@AuthBrowserManager))
            }
        }
    }

    /**
     * Resumes from the AppAuth callback through FreshTokensFetcher. A rejected refresh token also
     * schedules checkEndSession.
     */
    internal suspend fun fetchFreshTokens(): Tokens? =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    FreshTokensFetcher(this@AuthBrowserManager, continuation).invoke()
                }.invokeOnCompletion(FreshTokensErrorLogger(this@AuthBrowserManager))
            }
        }

    /**
     * Hands coroutineScope to EndSessionHandler, which resolves to the live host's scope when
     * there is one.
     */
    internal suspend fun checkEndSession() {
        EndSessionHandler(this).invoke(coroutineScope)
    }

    companion object {

        /**
         * The limit TimedTokenFetch applies to one fresh-token fetch.
         */
        fun getSecondsTimeout(): Duration = 10.seconds

        /**
         * Takes the preferences as a parameter, so any preferences can be read; the manager passes
         * browserPrefs.
         */
        fun getWatchUserSessionId(jpAuthPreferences: SharedPreferences): String? = jpAuthPreferences.getString("watchUserSessionId", null)

        fun setWatchUserSessionId(jpAuthPreferences: SharedPreferences, watchUserSessionId: String?) {
            jpAuthPreferences.edit().putString("watchUserSessionId", watchUserSessionId).apply()
        }

    }
}
