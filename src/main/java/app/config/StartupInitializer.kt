/*
 * Runs the startup sequence on a background coroutine. It first fetches and activates Remote
 * Config within 20 seconds and waits for that to finish. Only then does it start the update
 * checker, status messages, subscription matrix and cookie wall handler, so they read freshly
 * activated values when the fetch succeeds in time. On failure or timeout they still run on
 * whatever config was active before.
 */
package app.config

import app.firebase.FirebaseProvider
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Initializes all Firebase Remote Config-related services.
 */
class StartupInitializer(
    private val firebaseProvider: FirebaseProvider,
    private val inAppUpdateManager: UpdateChecker,
    private val statusMessageHandler: StatusMessageHandler,
    private val subscriptionMatrix: SubscriptionMatrix,
    private val consentWallReplacementHandler: CookieWallReplacementHandler,
) {
    /**
     * The remote config fetch timeout: 20 seconds.
     */
    private val fetchTimeout: Duration = 20.toDuration(DurationUnit.SECONDS)

    fun initialize() {
        // `initialize` returns before any step runs, and the scope is never cancelled.
        CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Default) {
            // Its Boolean result is ignored, so the later steps run whether or not the fetch
            // succeeded.
            fetchRemoteConfigWithTimeout()
            inAppUpdateManager.checkForUpdate()
            statusMessageHandler.refresh()
            subscriptionMatrix.refresh()
            consentWallReplacementHandler.fetchReplacement()
        }
    }

    suspend fun fetchRemoteConfigWithTimeout(): Boolean = coroutineScope {
        // Resumes the continuation with the child coroutine's result, so the caller stays
        // suspended until the fetch ends, fails or times out.
        suspendCoroutine<Boolean> { continuation ->
            launch(Dispatchers.Default) {
                val fetched = try {
                    // After 20 seconds `withTimeout` throws a timeout cancellation exception,
                    // which the catch below turns into false like any other failure.
                    withTimeout(fetchTimeout) {
                        firebaseProvider.remoteConfig.fetchAndActivate().await()
                    }
                } catch (e: Exception) {
                    JPLog.logError(LogTags.startup(), "Failed to fetch update information: $e")
                    false
                }
                continuation.resume(fetched)
            }
        }
    }
}
