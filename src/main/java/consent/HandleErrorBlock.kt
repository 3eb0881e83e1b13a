/*
 * Logs, then passes the error to the suspend-callback handleConsentError with two no-op handlers,
 * so the only effect is a readiness retry that runs only while the network is connected.
 */
package consent

import com.usercentrics.sdk.errors.UsercentricsError
import dk.jp.common.JPLog

class HandleErrorBlock(
    private val consent: UsercentricsConsentManagement,
    private val error: UsercentricsError
) {
    suspend fun run() {
        JPLog.logDebug(
            "UsercentricsConsentManagement",
            "ActivityLifecycleCallbacks before handleError()"
        )
        consent.handleConsentError(
            error,
            NoOpHandlerA::runSuspend,
            NoOpHandlerB::runSuspend
        )
    }
}
