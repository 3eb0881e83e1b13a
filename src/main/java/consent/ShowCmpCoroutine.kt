package consent

import java.lang.ref.WeakReference

class ShowCmpCoroutine(private val owner: UsercentricsConsentManagement, private val ref: WeakReference<*>) : suspend () -> Unit {
  /**
   * Shows the consent banner without suggesting an immediate show.
   */
  override suspend fun invoke() { owner.showCmp(ref, false) }
}
