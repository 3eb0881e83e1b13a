/*
 * Suspends the caller while a coroutine on the default dispatcher checks one service key's
 * acceptance, returning that Boolean once ConsentCheckCoroutine resumes the continuation.
 */
package consent

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConsentLookupCoroutine(private val key: String, private val owner: UsercentricsConsentManagement, private val items: List<Any?>) {
  suspend fun run(scope: CoroutineScope): Boolean = suspendCoroutine { continuation ->
    scope.launch(Dispatchers.Default) {
      ConsentCheckCoroutine(key, owner, items, continuation).run()
    }
  }
}
