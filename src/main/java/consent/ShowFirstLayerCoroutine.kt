/*
 * Runs the owner's first-layer banner display for the weakly held reference.
 */
package consent

import java.lang.ref.WeakReference

class ShowFirstLayerCoroutine(private val owner: UsercentricsConsentManagement, private val ref: WeakReference<*>) {
  suspend fun run() = owner.showFirstLayerCmp(ref)
}
