/*
 * Passes the error to the suspend-callback handleConsentError. A successful readiness retry runs
 * FailureMessageAppender, which resumes cont. A failed retry runs a no-op and leaves cont
 * untouched.
 */
package consent

import com.usercentrics.sdk.errors.UsercentricsError
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

class ErrorHandlingBlock(
    private val consent: UsercentricsConsentManagement,
    private val error: UsercentricsError,
    private val consentsFormatted: Ref.ObjectRef<String>,
    private val cont: Continuation<String>
) {
    suspend fun run() {
        consent.handleConsentError(
            error,
            FailureMessageAppender(
                consentsFormatted,
                error,
                cont
            )::runSuspend,
            NoOpHandlerC::runSuspend
        )
    }
}
