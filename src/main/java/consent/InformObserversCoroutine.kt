/*
 * Refreshes the stored consent flags from the current consents, then notifies consent observers
 * before resuming the waiting caller. The marketing category decides both banner-ad and
 * external-web consent. Gemius, analytics, performance and snowplow consent each follow one
 * service key's acceptance, and every result is converted to a tri-state before saving.
 */
package consent

import app.util.toTriState
import dk.jp.common.JPLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class InformObserversCoroutine(private val consents: () -> List<Any?>, private val owner: UsercentricsConsentManagement, private val continuation: Continuation<Unit>) {
  suspend fun run() {
    // Read once so that the four service checks below share one snapshot, while the category check
    // gets the lambda itself.
    val updated = consents()
    val marketing = owner.isCategoryAccepted("marketing", consents)
    owner.saveBannerAdsConsent(marketing.toTriState())
    owner.saveExternalWebConsent(marketing.toTriState())
    owner.saveGemiusConsent(owner.areServicesAccepted(setOf("rycTeqVoOiZm"), updated).toTriState())
    owner.saveAnalyticsConsent(owner.areServicesAccepted(setOf("uNl9XGnZC"), updated).toTriState())
    owner.savePerformanceConsent(owner.areServicesAccepted(setOf("2rhWushaj"), updated).toTriState())
    owner.saveSnowplowConsent(owner.areServicesAccepted(setOf("1QS3Ube6c"), updated).toTriState())
    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() before informObserversForConsentsHaveBeenUpdated()")
    owner.notifyConsentObservers()
    JPLog.logDebug("UsercentricsConsentManagement", "updateUserConsentsAndInformObserversForConsentsHaveBeenUpdated() after informObserversForConsentsHaveBeenUpdated()")
    continuation.resume(Unit)
  }
}
