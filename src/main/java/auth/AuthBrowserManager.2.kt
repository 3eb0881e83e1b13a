package auth

import access.AccessManagementRepository
import access.UserInfoProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import config.OpenIdConnectAuthManagerConfiguration
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.AccessManagementResponse
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserAccess
import dk.jp.jpauthmanager.entities.bff.accessManagement.UserSession
import dk.jp.jpauthmanager.entities.internal.AccessManagementResponseState
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import dk.jp.jpauthmanager.entities.internal.UserInfo
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationServiceDiscovery
import network.OkHttpClientFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import serialization.SerializationInterface
import tokens.TokenStore
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume

abstract class AuthBrowserManager(
    val applicationContext: Context,
    private val serializationInterface: SerializationInterface,
    private val openIdConnectAuthManagerConfiguration: OpenIdConnectAuthManagerConfiguration,
    private val deviceInformationInterface: DeviceInformationInterface,
) : AuthManager {
    private val stateStore = AuthStateStore(applicationContext)

    /**
     * Because this is lazy, the subclass's authRequestBuilder() runs on first use, after the
     * subclass has finished constructing, and not inside this constructor.
     */
    private val authServiceLazy: Lazy<net.openid.appauth.d_2> = lazy { net.openid.appauth.d_2(applicationContext, authRequestBuilder()) }
    private val crashlytics: FirebaseCrashlytics = Firebase.crashlytics
    // Starts in the loading state while a login or logout is running
    private val sessionFlowLazy: Lazy<MutableStateFlow<UserAccessData>> = lazy {
        // The lambda reads loginInProgress and logoutInProgress, which are declared further down;
        // this works only because the block runs lazily, after construction has finished.
        MutableStateFlow(prepareUserAccessData(null, loginInProgress.value || logoutInProgress.value))
    }
    val openIdConfig: OpenIdConnectAuthManagerConfiguration = openIdConnectAuthManagerConfiguration
    private val userInfoProvider: UserInfoProvider = UserInfoProvider(applicationContext, serializationInterface)
    // To get the user's access data
    private val accessDataLazy: Lazy<AccessManagementRepository> = lazy {
        // A snapshot of the stored user info, taken the first time the repository is used. The
        // session limit always starts out false.
        val userInfo = userInfoProvider.userInfo
        val userSessionObject = UserSession(hasWatchDeviceLimit(), getWatchUserSessionId(browserPrefs))
        val userAccessObject = UserAccess(hasGrantAccess(),userInfo.hasAdFreeAccess,hasGrantAccessOffline,hasGrantAccessLight(),userInfo.hasGiftGrant,userInfo.hasReadingListGrant,userSessionObject)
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
    val discoveryUri: Uri? =
        try {
            Uri.parse(openIdConnectAuthManagerConfiguration.logoutRedirectUri)
        } catch (e: Exception) {
            // crashlytics is declared above this property, so it is already set when property
            // initializers reach this point in declaration order.
            JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", e, "")
            null
        }

    private val tokenStore = TokenStore()
    private val loginInProgress = atomic(false)
    private val logoutInProgress = atomic(false)
    private var browserNotSupported = atomic(false)
    var browserCallback: s.d_2? = null
    /**
     * Held weakly so the host can be collected; readers must handle get() returning null.
     */
    private var activityRef: WeakReference<AuthHost>? = null
    private var pendingIntent: Intent? = null
    var endSessionUrl: String? = null

    private val userAccessFlow: AccessManagementRepository
        get() = accessDataLazy.value
    private val sessionFlow: MutableStateFlow<UserAccessData>
        get() = sessionFlowLazy.value
    override val sessionStateFlow: StateFlow<UserAccessData>
        get() = sessionFlow

    val authService: net.openid.appauth.d_2
        get() = authServiceLazy.value

    override fun describeState(): String {
        val userInfo = userInfoProvider.userInfo

        return "UserInfo: $userInfo\nStateInfo: ${stateStore.serialize()}"
    }

    val browserPrefs: SharedPreferences
        get() = applicationContext.getSharedPreferences("auth_browser", Context.MODE_PRIVATE)

    fun getBrowserPackageName(): String? = browserPrefs.getString("browser_packagename", null)

    fun setBrowserPackageName(packageName: String?) {
        // apply() writes to disk asynchronously, but the new value is visible to readers straight
        // away.
        browserPrefs.edit().putString("browser_packagename", packageName).apply()
    }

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
     * True only for a user who is not logged in but still has a stored grant.
     */
    val hasGrantAccessOffline: Boolean get() {
        return !isLoggedIn() && hasGrantAccess()
    }

    open fun hasWatchDeviceLimit(): Boolean = isWatchDeviceLimitReached()

    open fun isLoggedIn(): Boolean = stateStore.isAuthorized()

    fun initSession() {
        createLoginIntent()

        // The collector runs on a standalone scope with no host, so every repository emission
        // keeps being republished for as long as the flow emits.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            userAccessFlow.stateFlow.collect { state ->
                publishAccessState(state)
            }
        }

        // A logged-out user still gets a forced access refresh with empty tokens.
        if (!isLoggedIn()) {
            coroutineScope.launch(Dispatchers.IO) {
                refreshAccessData(Tokens(null, null), true)
            }
        }
    }

    /**
     * Clearing the stored auth state first makes isLoggedIn() false before the refresh, which then
     * runs with empty tokens.
     */
    private suspend fun requestTokens() {
        stateStore.clear()

        val tokens = Tokens(null, null)
        refreshAccessData(tokens)
    }

    /**
     * Suspends until the IO child has published the refreshed state. Cancellation records its
     * cause in Crashlytics.
     */
    private suspend fun refreshAccessData(
        tokens: Tokens,
        forceRefresh: Boolean = false,
    ) {
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    publishAccessState(userAccessFlow.refresh(tokens, forceRefresh))
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }
    }

    /**
     * sessionFlow is only written on the main thread. The in-progress flag is read when the main
     * task runs, not when this is called.
     */
    private fun publishAccessState(state: AccessManagementResponseState) {
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
            sessionFlow.value = prepareUserAccessData(
                state.accessManagementResponse,
                loginInProgress.value || logoutInProgress.value
            )
        }
    }

    override suspend fun checkWatchDeviceLimit(): Boolean =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    continuation.resume(isWatchDeviceLimitReached())
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }

    override suspend fun refreshUserAccess() {
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine<Unit> { continuation ->
                launch(Dispatchers.IO) {
                    refreshAccessData(Tokens(null, null), true)
                    continuation.resume(Unit)
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }
    }

    override suspend fun getIdToken(): String? =
        kotlinx.coroutines.coroutineScope {
            suspendCancellableCoroutine { continuation ->
                launch(Dispatchers.IO) {
                    continuation.resume(stateStore.authState.h())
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
                    continuation.resume(userAccessFlow.stateFlow.value)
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
                    // Returns false when no host is attached or it has been garbage collected.
                    continuation.resume(activityRef?.get() != null)
                }
                continuation.invokeOnCancellation { cause -> cause?.let { crashlytics.recordException(it) } }
            }
        }

    /**
     * When no host is attached or it has been collected, work runs on a fresh scope that is not
     * cancelled together with any host.
     */
    private val coroutineScope: CoroutineScope
        get() = activityRef?.get()?.coroutineScope ?: CoroutineScope(EmptyCoroutineContext)

    /**
     * The end-session endpoint is only called when the URL is non-blank and an ID token is stored.
     * In every other case the local state is cleared on the main thread instead.
     */
    private suspend fun endSession() {
        kotlinx.coroutines.coroutineScope {
            try {
                val endSessionUrl = endSessionUrl?.takeIf { it.isNotBlank() }
                val job = if (endSessionUrl != null) {
                    val idToken = stateStore.authState.h()
                    if (idToken != null) {
                        // The ID token goes in the id_token_hint query parameter of an OpenID
                        // Connect end-session GET request.
                        val url = endSessionUrl.toHttpUrl().newBuilder()
                            .addQueryParameter("id_token_hint", idToken)
                            .build()
                        val request = Request.Builder()
                            .url(url)
                            .get()
                            .build()
                        launch(Dispatchers.IO) {
                            // The response is closed straight away to release the connection.
                            // Stored tokens are cleared only after the call returns.
                            OkHttpClientFactory.client.newCall(request).execute().close()
                            requestTokens()
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }

                if (job == null) {
                    launch(Dispatchers.Main) {
                        requestTokens()
                    }
                }
            } catch (e: Exception) {
                activityRef?.get()?.showBrowserNotSupported()
                browserNotSupported.value = true
            }
        }
    }

    override suspend fun handleAuthorizationResponse(intent: Intent?) {
        if (intent == null) {
            // Frame 0 is this method itself, so the log names where the unexpected null intent
            // arrived.
            val element = Throwable().stackTrace[0]
            JPLog.logException(
                crashlytics,
                "OAuthAuthManagerCommon",
                Exception("E/OAuthAuthManagerCommon: $element: unexpected intent call").fillInStackTrace()
            )
            requestTokens()
            return
        }

        val response = net.openid.appauth.c_2.h(intent)
        val exception = AuthorizationException.fromIntent(intent)
        // The auth state records the response and the exception before any branching.
        stateStore.authState.s(response, exception)
        if (exception == null && response != null) {
            // The token exchange completes in a callback, so this path returns at once and never
            // reaches the requestTokens() call at the end of this method.
            authService.f(response.f()) { tokenResponse, tokenException ->
                stateStore.authState.t(tokenResponse, tokenException)
                if (tokenResponse != null) {
                    crashlytics.log("I/OAuthAuthManagerCommon: SUCCESS resp: $tokenResponse")
                    coroutineScope.launch(Dispatchers.IO) {
                        refreshAccessData(Tokens(null, null), true)
                    }
                } else {
                    // On a failed exchange the serialized auth state is attached to later crash
                    // reports.
                    crashlytics.setCustomKey("authState", stateStore.serialize())
                    coroutineScope.launch(Dispatchers.IO) {
                        if (tokenException != null) {
                            handleAuthorizationError(tokenException)
                        } else {
                            requestTokens()
                        }
                    }
                }
            }
            // Only the path where both a response and no exception are present returns here; every
            // other outcome falls through to requestTokens().
            return
        }

        if (exception != null) {
            handleAuthorizationError(exception)
        } else {
            JPLog.logException(
                crashlytics,
                "OAuthAuthManagerCommon",
                Exception("E/OAuthAuthManagerCommon: empty authorization response").fillInStackTrace()
            )
        }
        requestTokens()
    }

    private suspend fun handleAuthorizationError(exception: AuthorizationException) {
        // For these errors the user is told and the session is ended
        if (exception == AuthorizationException.b_2.i || exception == AuthorizationException.b_2.j ||
            exception == AuthorizationException.b_2.h || exception == AuthorizationException.b_2.f ||
            exception == AuthorizationException.b_2.g
        ) {
            // A toast is shown only if the host still has a view. It is posted through the main
            // executor because this may run on an IO thread.
            val context = activityRef?.get()?.view?.context
            if (context != null) {
                ContextCompat.getMainExecutor(context).execute {
                    Toast.makeText(context, openIdConfig.errorMessage, Toast.LENGTH_LONG).show()
                }
            }
            endSession()
        }
        // Every error is logged, including those that do not end the session.
        JPLog.logException(crashlytics, "OAuthAuthManagerCommon", exception.fillInStackTrace())
    }

    override suspend fun attachActivity(activity: WeakReference<AuthHost>) {
        activityRef = activity

        if (canStartBrowserFlow()) {
            launchBrowser()
        }
    }

    override suspend fun reconnectActivity(activity: WeakReference<AuthHost>) {
        activityRef = activity

        if (!canStartBrowserFlow()) {
            return
        }
        endSession()
    }

    fun launchBrowser() {
        // Without a live host nothing happens.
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
            // Once set, this flag makes later calls without an intent show the unsupported
            // message.
            browserNotSupported.value = true
        }
    }

    // Supplied by the concrete auth manager and handed to the authorization service
    abstract fun authRequestBuilder(): xo.b_2

    /**
     * This only enqueues the discovery request and returns before any intent exists. pendingIntent
     * and the browser package are set later, on the OkHttp callback thread.
     */
    private fun createLoginIntent() {
        val request = Request.Builder()
            .url(openIdConfig.discoveryUrl)
            .build()

        OkHttpClientFactory.client
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // On a network failure pendingIntent keeps its previous value, so
                    // launchBrowser() either reuses it or does nothing.
                    JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace(), "createLoginIntent() failed")
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseCode = response.code
                    val responseBody = response.body
                    if (!response.isSuccessful || responseBody == null) {
                        crashlytics.log(
                            "OAuthAuthManagerCommon: createLoginIntent() failed\n" +
                                "responseCode=$responseCode\n" +
                                "responseBody=$responseBody"
                        )
                        return
                    }

                    val discoveryConfig = prepareDiscoveryConfig(responseBody) ?: return

                    try {
                        val extraParams = buildMap<String, String> {
                            // "site" is sent only when it is configured as non-blank; otherwise no
                            // extra parameters are added.
                            openIdConfig.site.takeIf { it.isNotBlank() }?.let { put("site", it) }
                        }

                        val authRequestBuilder = xo.f_2.b_2(
                            discoveryConfig,
                            openIdConfig.clientId,
                            "code",
                            Uri.parse(openIdConfig.redirectUri)
                        )
                            .b(extraParams)
                            .i(openIdConfig.scope)
                            .k(openIdConfig.prompt)
                            .a()
                        setBrowserPackageName(authService.e().a)
                        pendingIntent = authService.c(authRequestBuilder)

                        // Called after pendingIntent is stored, so the intent is already available
                        // when authorization starts.
                        startAuthorization(discoveryConfig)
                    } catch (e: Exception) {
                        JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", e.fillInStackTrace(), "Browser not supported")
                        browserNotSupported.value = true
                    }
                }
            })
    }

    abstract fun startAuthorization(discoveryConfig: net.openid.appauth.e_2)

    private fun prepareDiscoveryConfig(responseBody: ResponseBody): net.openid.appauth.e_2? =
        try {
            // string() reads the whole body and closes it, so it can only be consumed once.
            // Malformed JSON or an invalid discovery document is logged and yields null.
            val discoveryJson = JSONObject(responseBody.string())
            net.openid.appauth.e_2(AuthorizationServiceDiscovery(discoveryJson))
        } catch (e: Exception) {
            JPLog.logCrash(crashlytics, "OAuthAuthManagerCommon", e, "")
            null
        }

    /**
     * With a null response, every field is taken from locally stored user info. Otherwise the
     * response decides the access flags, and any flag it lacks counts as false.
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
            // If reading the repository throws, the IP access flag falls back to
            // hasGrantAccessOffline.
            val ipAccess = try {
                userAccessFlow.stateFlow.value.accessManagementResponse?.userAccess?.hasIPAccess == true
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
        // Login state, device limit and ssoId always come from local storage, never from the
        // response.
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
     * Never null; a missing name becomes an empty string.
     */
    open val userName: String
        get() = userInfoProvider.userInfo.nameOfUser.orEmpty()

    companion object {

        // Takes the preferences as a parameter; inside this class browserPrefs is passed in.
        fun getWatchUserSessionId(jpAuthPreferences: SharedPreferences): String? = jpAuthPreferences.getString("watchUserSessionId", null)

        fun setWatchUserSessionId(jpAuthPreferences: SharedPreferences, watchUserSessionId: String?) {
            jpAuthPreferences.edit().putString("watchUserSessionId", watchUserSessionId).apply()
        }

    }
}
