package consent

import com.usercentrics.sdk.errors.UsercentricsError
import java.lang.ref.WeakReference

class ErrorHandlingCoroutine(private val owner: UsercentricsConsentManagement, private val error: UsercentricsError, private val ref: WeakReference<*>) {
  /**
   * The no-op lambda fills the first callback slot; the banner is then shown without suggesting an immediate show.
   */
  suspend fun run() = owner.handleConsentError(error, EmptySuspendLambda(), ShowCmpCoroutine(owner, ref))
}
