/*
 * Suspends the caller until InformObserversCoroutine, launched on the default dispatcher, has
 * saved the consents and notified observers, which is the point where it resumes the continuation.
 */
package consent

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateConsentsCoroutine(private val consents: () -> List<Any?>, private val owner: UsercentricsConsentManagement) {
  suspend fun run(scope: CoroutineScope) {
    suspendCoroutine<Unit> { continuation ->
      scope.launch(Dispatchers.Default) {
        InformObserversCoroutine(consents, owner, continuation).run()
      }
    }
  }
}
