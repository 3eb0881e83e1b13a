/*
 * Makes one guarded attempt to initialize Usercentrics and load, counting attempts in the owner's
 * retryStatus. A throwing attempt is logged to Crashlytics, when it can be obtained, and then
 * handed to onFailure. The continuation is resumed both when an attempt is refused and after an
 * attempt finishes.
 */
package consent

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import dk.jp.common.JPLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class LoadWithRetryCoroutine(private val owner: UsercentricsConsentManagement, private val continuation: Continuation<Unit>, private val load: suspend () -> Unit, private val onFailure: suspend () -> Unit) {
  suspend fun run() {
    val crashlytics: FirebaseCrashlytics? = try { Firebase.crashlytics } catch (e: Exception) { null }
    // With retryStatus at 0 or 1 an attempt runs; at 2 or more the call only logs and returns.
    if (owner.retryStatus.value >= 2) {
      val msg = "Usercentrics failed to load, retryStatus: ${owner.retryStatus.value}, MAXIMUM_NUMBER_OF_RETRIES: 2"
      JPLog.logCrash(crashlytics, "UsercentricsConsentManagement", IllegalStateException(msg).fillInStackTrace())
      continuation.resume(Unit)
      return
    }
    // Raised before the attempt, so an attempt that throws still counts toward the limit.
    owner.retryStatus.value += 1
    // onFailure runs only after a load attempt that throws
    try { owner.initializeUsercentrics(owner.context); load() } catch (e: Exception) { JPLog.logCrash(crashlytics, "UsercentricsConsentManagement", e); onFailure() } finally { continuation.resume(Unit) }
  }
}
