package consent

import java.lang.ref.WeakReference

class NotifyObserverCoroutine(private val owner: UsercentricsConsentManagement, private val ref: WeakReference<ReleaseObserver>) : suspend () -> Unit {
  /**
   * Always notifies with false; the observer may already be collected.
   */
  override suspend fun invoke() { owner.notifyReleaseObserver(ref, false) }
}
