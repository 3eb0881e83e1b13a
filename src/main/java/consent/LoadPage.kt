package consent

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

/**
 * Fetches the consent data and applies it to the consent state.
 */
internal suspend fun UsercentricsConsentManagement.loadPage() = suspendCoroutine<Unit> { continuation ->
    scope.launch {
        val data = fetchUcData()
        updateConsentState(data)
        // Resumes only after the fetched data has been applied, so callers see the updated consent
        // state.
        continuation.resume(Unit)
    }
}
