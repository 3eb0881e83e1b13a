package dk.jp.android.features.consentManagement

/**
 * Interface for receiving consent management updates.
 */
interface ConsentsHaveBeenUpdatedInterface {
    /**
     * Suspending, so callers must invoke it from a coroutine or another suspend function.
     */
    suspend fun handleConsentUpdate()
}
