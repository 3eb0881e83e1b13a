/*
 * Wraps a real AuthManager and lets AuthStateHolder override what the app sees about the user.
 * Login, logout, authorization responses, access-rights refresh and user info reach the real
 * manager only in REAL_STATE; in other states they log or return a fixed text. Session loading,
 * activity registration and the token calls are forwarded in every state. Two collectors started
 * at construction rebuild one shared StateFlow of UserAccessData whenever either the real data or
 * the auth state changes, merging the two through per-field rules.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import auth.AuthHost
import auth.AuthManager
import authstate.AuthState
import authstate.AuthStateHolder
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.bff.accessManagement.Tokens
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.RequestBody

/**
 * MockableAuthManager sits between the real AuthManager and the AuthStateHolder:
 *   - Listen to AuthStateHolder.stateFlow() changes
 *   - Forward calls to the real AuthManager when state is REAL_STATE, otherwise log and do nothing
 *   - When mocking is enabled: re-map UserAccessData coming from AuthManager by overwriting
 *     values with hardcoded test values
 */
class MockableAuthManager(private val realAuthManager: AuthManager) : AuthManager {

    /**
     * Lazy, so whichever reader touches it first seeds it from the current state and the real
     * manager's current data. Both collectors write into this one flow, and a StateFlow does not
     * re-emit a value equal to the one it holds.
     */
    private val accessDataFlow by lazy { buildAccessDataFlow() }

    /**
     * The scopes are not stored, so nothing here can cancel these collectors, and the order in
     * which the two coroutines start is not fixed.
     */
    init {
        // Forward and mock the UserAccessData
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            // Each real update is merged with the auth state read at that moment.
            realAuthManager.observeAccessData().collect(AccessDataEmitter())
        }
        // Update mocked access data when state changes
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            // Each state change is merged with the real manager's latest value, so switching state
            // updates observers without waiting for new real data.
            AuthStateHolder.stateFlow().collect(AccessStateEmitter())
        }
    }

    /**
     * Outside REAL_STATE the intent is dropped after logging, so a redirect that arrives while
     * mocking is not processed later.
     */
    override suspend fun handleAuthorizationResponse(intent: Intent?) {
        AuthStateHolder.currentState().also { currentState ->
            when (currentState) {
                AuthState.REAL_STATE -> realAuthManager.handleAuthorizationResponse(intent)
                else -> JPLog.logInfoTagged(
                    AuthLogTag.get(),
                    "handleAuthorizationResponse accessRights called on mocked JpAuthManager, nothing will happen"
                )
            }
        }
    }

    /**
     * Forwarded whatever the state is, unlike login and logout.
     */
    override suspend fun loadSession() {
        realAuthManager.loadSession()
    }

    override suspend fun logout(callingActivity: WeakReference<Activity>) {
        AuthStateHolder.currentState().also { currentState ->
            when (currentState) {
                AuthState.REAL_STATE -> realAuthManager.logout(callingActivity)
                else -> JPLog.logInfoTagged(
                    AuthLogTag.get(),
                    "Logout called on mocked JpAuthManager, nothing will happen"
                )
            }
        }
    }

    override suspend fun refreshAccessRights() {
        AuthStateHolder.currentState().also { currentState ->
            when (currentState) {
                AuthState.REAL_STATE -> realAuthManager.refreshAccessRights()
                else -> JPLog.logInfoTagged(
                    AuthLogTag.get(),
                    "Refresh accessRights called on mocked JpAuthManager, nothing will happen"
                )
            }
        }
    }

    /**
     * Reads stateFlow().value directly rather than currentState(), and returns a fixed message
     * instead of real user info in any mocked state.
     */
    override fun getUserInfo(): String {
        return AuthStateHolder.stateFlow().value.let { currentState ->
            when (currentState) {
                AuthState.REAL_STATE -> realAuthManager.getUserInfo()
                else -> "No userinfo: JpAuthManager is in mocked state"
            }
        }
    }

    override suspend fun restoreSession() {
        realAuthManager.restoreSession()
    }

    override suspend fun login(callingActivity: WeakReference<Activity>) {
        AuthStateHolder.currentState().also { currentState ->
            when (currentState) {
                AuthState.REAL_STATE -> realAuthManager.login(callingActivity)
                else -> JPLog.logInfoTagged(
                    AuthLogTag.get(),
                    "Login called on mocked JpAuthManager, nothing will happen"
                )
            }
        }
    }

    /**
     * Observers receive the merged flow, never the real manager's flow itself.
     */
    override fun observeAccessData(): StateFlow<UserAccessData> = accessDataFlow

    /**
     * The calls below carry no user choice, so they reach the real manager in every state.
     */
    override suspend fun registerActivity(activity: WeakReference<out AuthHost>) {
        realAuthManager.registerActivity(activity)
    }

    override suspend fun checkWatchDeviceLimit(): Boolean = realAuthManager.checkWatchDeviceLimit()

    override suspend fun getIdToken(): String? = realAuthManager.getIdToken()

    override suspend fun getTokens(): Tokens? = realAuthManager.getTokens()

    override suspend fun requestBody(): RequestBody? = realAuthManager.requestBody()

    /**
     * Feeds real access-data updates into the shared flow.
     */
    private inner class AccessDataEmitter : FlowCollector<UserAccessData> {
        override suspend fun emit(value: UserAccessData) {
            emitAccessData(value)
        }

        suspend fun emitAccessData(value: UserAccessData) {
            accessDataFlow.emit(buildAccessData(AuthStateHolder.currentState(), value))
        }
    }

    /**
     * Feeds auth-state changes into the shared flow.
     */
    private inner class AccessStateEmitter : FlowCollector<AuthState> {
        override suspend fun emit(value: AuthState) {
            emitAccessState(value)
        }

        suspend fun emitAccessState(value: AuthState) {
            accessDataFlow.emit(buildAccessData(value, realAuthManager.observeAccessData().value))
        }
    }

    private fun buildAccessDataFlow(): MutableStateFlow<UserAccessData> {
        return MutableStateFlow(
            buildAccessData(
                AuthStateHolder.stateFlow().value,
                realAuthManager.observeAccessData().value
            )
        )
    }

    /**
     * Constructor arguments are positional, so this order must match UserAccessData. Example: in
     * LOGGED_OUT with real data that is logged in and ad-free, the result has isLoggedIn,
     * subscriber and light access set to false, ad-free still true from the real data, and the
     * name "Mocked test user".
     */
    private fun buildAccessData(currentState: AuthState, value: UserAccessData?): UserAccessData {
        return UserAccessData(
            isWaitingForUpdate(currentState, value),
            isLoggedIn(currentState, value),
            hasSubscriberAccess(currentState, value),
            hasLightAccess(currentState, value),
            getUserName(currentState, value),
            getEmail(currentState, value),
            hasAdFreeAccess(currentState, value),
            hasDeviceLimitReached(currentState, value),
            hasIpAccess(currentState, value),
            hasReadingListAccess(currentState, value),
            hasGiftAccess(currentState, value),
            getSsoId(currentState, value)
        )
    }

    /**
     * Only the six listed states force a value; REAL_STATE and every other state fall through to
     * the real flag, and null data gives false.
     */
    private fun hasSubscriberAccess(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.SUBSCRIBER_ACCESS -> true
            AuthState.SUBSCRIBER_ACCESS_LIGHT -> false
            AuthState.SUBSCRIBER_DEVICE_LIMIT_REACHED -> true
            AuthState.IP_ACCESS -> true
            AuthState.LOGGED_IN -> false
            AuthState.LOGGED_OUT -> false
            else -> value?.grantAccess == true
        }
    }

    /**
     * Light access is forced true for every subscriber-like state and for IP access, so a full
     * subscriber also counts as light.
     */
    private fun hasLightAccess(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.SUBSCRIBER_ACCESS -> true
            AuthState.SUBSCRIBER_ACCESS_LIGHT -> true
            AuthState.SUBSCRIBER_DEVICE_LIMIT_REACHED -> true
            AuthState.IP_ACCESS -> true
            AuthState.LOGGED_IN -> false
            AuthState.LOGGED_OUT -> false
            else -> value?.grantAccessLight == true
        }
    }

    /**
     * SUBSCRIBER_ACCESS_LIGHT is not listed and takes the real login flag, while IP_ACCESS forces
     * logged out even if the real user is signed in.
     */
    private fun isLoggedIn(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.SUBSCRIBER_ACCESS -> true
            AuthState.SUBSCRIBER_DEVICE_LIMIT_REACHED -> true
            AuthState.IP_ACCESS -> false
            AuthState.LOGGED_IN -> true
            AuthState.LOGGED_OUT -> false
            else -> value?.isLoggedIn == true
        }
    }

    /**
     * Only IP_ACCESS forces this flag; no state forces it false, so a real IP grant still shows
     * through in mocked states.
     */
    private fun hasIpAccess(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.IP_ACCESS -> true
            else -> value?.hasIPAccess == true
        }
    }

    /**
     * Every non-real state reports false, so a pending real update is hidden while mocking.
     */
    private fun isWaitingForUpdate(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.REAL_STATE -> value?.waitingForAccessDataGettingUpdated == true
            else -> false
        }
    }

    /**
     * Never returns null: a missing real ID and every mocked state both yield fixed placeholder
     * strings.
     */
    private fun getSsoId(currentState: AuthState, value: UserAccessData?): String {
        return when (currentState) {
            AuthState.REAL_STATE -> value?.ssoId ?: "SSO FROM USER LIVE DATA IS NULL"
            else -> "SSO FROM FAKED LOGIN MANAGER"
        }
    }

    /**
     * May be null in REAL_STATE when the real data or its name is missing.
     */
    private fun getUserName(currentState: AuthState, value: UserAccessData?): String? {
        return when (currentState) {
            AuthState.REAL_STATE -> value?.nameOfUser
            else -> "Mocked test user"
        }
    }

    /**
     * Mocked states hide the real email by returning null.
     */
    private fun getEmail(currentState: AuthState, value: UserAccessData?): String? {
        return when (currentState) {
            AuthState.REAL_STATE -> value?.emailOfUser
            else -> null
        }
    }

    /**
     * Only AD_FREE_ACCESS forces this flag; other states keep the real value.
     */
    private fun hasAdFreeAccess(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.AD_FREE_ACCESS -> true
            else -> value?.hasAdFreeAccess == true
        }
    }

    /**
     * Only these two states override the flag; the others keep the real value, with null data
     * giving false.
     */
    private fun hasDeviceLimitReached(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.SUBSCRIBER_ACCESS -> false
            AuthState.SUBSCRIBER_DEVICE_LIMIT_REACHED -> true
            else -> value?.hasDeviceLimitBeenReached == true
        }
    }

    /**
     * Only READING_LIST_ACCESS forces this flag; other states keep the real value.
     */
    private fun hasReadingListAccess(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.READING_LIST_ACCESS -> true
            else -> value?.hasReadingListAccess == true
        }
    }


    /**
     * Only GIFT_ACCESS forces this flag; other states keep the real value, with null data giving
     * false.
     */
    private fun hasGiftAccess(currentState: AuthState, value: UserAccessData?): Boolean {
        return when (currentState) {
            AuthState.GIFT_ACCESS -> true
            else -> value?.hasGiftAccess == true
        }
    }

}
