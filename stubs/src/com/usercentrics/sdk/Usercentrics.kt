// Stand-in for the Usercentrics consent SDK (not served here): entry point; initialize() builds the SDK
// instance from the settings it holds, isReady() answers once that is done.
package com.usercentrics.sdk

import android.app.Application
import android.content.Context
import cmp.ControllerFactory
import cmp.LoadState
import cmp.PendingValue
import com.usercentrics.sdk.errors.NotInitializedException
import com.usercentrics.sdk.errors.UsercentricsError

object Usercentrics {

    private var sdk: UsercentricsSDK? = null
    private val loadResult = PendingValue()

    /** A second call keeps the first instance, as the SDK does. */
    @Synchronized
    fun initialize(context: Context, options: UsercentricsOptions) {
        if (sdk != null) {
            return
        }
        val result = runCatching {
            sdk = ControllerFactory().create(context.applicationContext as Application, options, context)
        }
        loadResult.publish(result)
    }

    val instance: UsercentricsSDK
        get() = sdk ?: throw NotInitializedException()

    /** Waits for initialize(); then calls exactly one of the callbacks. */
    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        // Callers ask from any thread; the holder locks publish and subscribe itself.
        loadResult.subscribe { result -> answer(result as Result<*>, onSuccess, onFailure) }
    }

    private fun answer(result: Result<*>, onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        when (val state = LoadState.create(sdk, result)) {
            is LoadState.Ready -> onSuccess(state.value.readyStatus())
            is LoadState.Error -> onFailure(UsercentricsError(state.cause.message ?: state.cause.toString(), state.cause))
        }
    }
}
