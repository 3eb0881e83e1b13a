package authstate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The state the fake-flow manager maps the access data by. It starts as REAL_STATE.
 */
object AuthStateHolder {
    private val state = MutableStateFlow(AuthState.REAL_STATE)

    fun stateFlow(): StateFlow<AuthState> = state

    fun currentState(): AuthState = state.value

    /** True while a faked state is shown. */
    fun isDebugMode(): Boolean = currentState() != AuthState.REAL_STATE
}
