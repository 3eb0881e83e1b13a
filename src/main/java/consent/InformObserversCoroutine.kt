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
    owner.saveBannerAdsConsent(marketing.fromBoolean())
    owner.saveExternalWebConsent(marketing.fromBoolean())
    // Each of these keys is checked against the same snapshot.
    owner.saveGemiusConsent(owner.applyConsentSets(setOf("rycTeqVoOiZm"), updated).fromBoolean())
    owner.saveAnalyticsConsent(owner.applyConsentSets(setOf("uNl9XGnZC"), updated).fromBoolean())
    owner.savePerformanceConsent(owner.applyConsentSets(setOf("2rhWushaj"), updated).fromBoolean())
    owner.saveSnowplowConsent(owner.applyConsentSets(setOf("1QS3Ube6c"), updated).fromBoolean())
    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() before informObserversForConsentsHaveBeenUpdated()")
    // Runs only after every per-category observer above has its value.
    owner.notifyConsentObservers()
    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() after informObserversForConsentsHaveBeenUpdated()")
    // The caller resumes only after all observers have been notified.
    continuation.resume(Unit)
  }
}
