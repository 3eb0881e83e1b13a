/*
 * Turns an optional SDK instance and an optional Result into Ready, which holds the SDK, or Error,
 * which holds a cause.
 */
package cmp

import com.usercentrics.sdk.UsercentricsSDK
import com.usercentrics.sdk.errors.NotInitializedException
import com.usercentrics.sdk.errors.NotReadyException

sealed class LoadState {
    class Ready(val value: UsercentricsSDK) : cmp.LoadState()
    class Error(val cause: Throwable) : cmp.LoadState()

    companion object {
        fun create(service: UsercentricsSDK?, result: Result<*>?): cmp.LoadState {
            val exception = result?.let { it.exceptionOrNull() }
            // Checks run in order, so a failed result wins even when a service exists, and a null
            // result with a service gives NotReadyException.
            return when {
                exception != null -> cmp.LoadState.Error(exception)
                service == null -> cmp.LoadState.Error(NotInitializedException())
                result != null && result.isSuccess -> cmp.LoadState.Ready(service)
                else -> cmp.LoadState.Error(NotReadyException())
            }
        }
    }
}
