package consent

import app.util.toTriState as fromBoolean
import dk.jp.common.JPLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class InformObserversCoroutine(private val consents: () -> List<Any?>, private val owner: UsercentricsConsentManagement, private val continuation: Continuation<Unit>) {
  suspend fun run() {
    // Read once here, but the marketing check gets the supplier itself and may read again.
    val updated = consents()
    val marketing = owner.saveCategoryConsent("marketing", consents)
    owner.notifyBannerAdsConsentObservers(marketing.fromBoolean())
    owner.notifyExternalPlatformsConsentObservers(marketing.fromBoolean())
    // Each of these keys is checked against the same snapshot.
    owner.notifyGemiusConsentObservers(owner.saveConsent("rycTeqVoOiZm", updated).fromBoolean())
    owner.notifyAnalyticsConsentObservers(owner.saveConsent("uNl9XGnZC", updated).fromBoolean())
    owner.notifyPerformanceConsentObservers(owner.saveConsent("2rhWushaj", updated).fromBoolean())
    owner.notifySnowplowConsentObservers(owner.saveConsent("1QS3Ube6c", updated).fromBoolean())
    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() before informObserversForConsentsHaveBeenUpdated()")
    // Runs only after every per-category observer above has its value.
    owner.informObserversForConsentsHaveBeenUpdated()
    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() after informObserversForConsentsHaveBeenUpdated()")
    // The caller resumes only after all observers have been notified.
    continuation.resume(Unit)
  }
}
