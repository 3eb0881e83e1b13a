/*
 * When the SDK reports ready, onReady logs and starts a main-thread coroutine in the given scope.
 * That coroutine appends the consent report to the shared text and resumes cont. The ready status
 * itself is never read.
 */
package consent

import com.usercentrics.sdk.UsercentricsReadyStatus
import dk.jp.common.JPLog
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReadyStatusCallback(
    private val scope: CoroutineScope,
    private val cont: Continuation<String>,
    private val consentsFormatted: Ref.ObjectRef<String>,
    private val consent: UsercentricsConsentManagement
) {
    fun onReady(status: UsercentricsReadyStatus) {
        JPLog.logDebug(
            "UsercentricsConsentManagement",
            "getGDPRConsentString() before launch(Dispatchers.Main)"
        )
        scope.launch(Dispatchers.Main) {
            buildGdprConsentString(cont, consentsFormatted, consent)
        }
    }
}
