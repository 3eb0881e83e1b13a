/*
 * Moves handling of an SDK error off the caller's thread. onError starts a coroutine on the
 * default dispatcher in the given scope, where ErrorHandlingBlock retries readiness and may resume
 * cont with the shared text.
 */
package consent

import com.usercentrics.sdk.errors.UsercentricsError
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ErrorCallback(
    private val scope: CoroutineScope,
    private val consent: UsercentricsConsentManagement,
    private val consentsFormatted: Ref.ObjectRef<String>,
    private val cont: Continuation<String>
) {
    fun onError(error: UsercentricsError) {
        scope.launch(Dispatchers.Default) {
            ErrorHandlingBlock(
                consent,
                error,
                consentsFormatted,
                cont
            ).run()
        }
    }
}
