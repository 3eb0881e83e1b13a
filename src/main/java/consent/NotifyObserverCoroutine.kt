package consent

import java.lang.ref.WeakReference

class NotifyObserverCoroutine(private val owner: UsercentricsConsentManagement, private val ref: WeakReference<*>) : suspend () -> Unit {
  /**
   * Always notifies with false; the observer may already be collected.
   */
  override suspend fun invoke() { owner.showCmp(ref, false) }
}
