/*
 * Loads the consent data and saves it in a coroutine, resuming the suspended caller only after
 * saving.
 */
package consent

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.util.getLifecycleScope
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches the consent data and applies it to the consent state.
 */
internal suspend fun UsercentricsConsentManagement.syncConsents() = suspendCoroutine<Unit> { continuation ->
    (context?.let(::getLifecycleScope) ?: CoroutineScope(EmptyCoroutineContext)).launch {
        // Runs in the context's lifecycle scope, or a new scope when context or that scope is
        // null.
        val data = getUsercentricsConsentData()
        saveConsents(data)
        continuation.resume(Unit)
    }
}
