package consent

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Whatever updateFlow returns, null included, becomes the result of run; the continuation must
 * resume exactly once.
 */
class FlowUpdateCoroutine(private val consents: () -> List<Any?>, private val owner: UsercentricsConsentManagement, private val key: String) {
  // Launches the work on the default dispatcher and suspends until it hands back its result
  suspend fun run(scope: CoroutineScope) = suspendCoroutine<Any?> { continuation ->
    scope.launch(Dispatchers.Default) {
      continuation.resume(owner.isCategoryAccepted(key, consents))
    }
  }
}
