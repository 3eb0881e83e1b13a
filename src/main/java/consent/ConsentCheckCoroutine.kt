/*
 * Checks whether one service key is accepted among the given items and resumes the waiting
 * continuation with that Boolean.
 */
package consent

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ConsentCheckCoroutine(private val key: String, private val owner: UsercentricsConsentManagement, private val items: List<Any?>, private val continuation: Continuation<Boolean>) {
  suspend fun run() {
    continuation.resume(owner.areServicesAccepted(setOf(key), items))
  }
}
