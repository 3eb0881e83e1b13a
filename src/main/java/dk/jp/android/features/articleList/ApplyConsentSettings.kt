/*
 * Copies consent choices from the activity's consent management into the analytics manager, then
 * resumes the waiting continuation. The values are read on the calling thread and applied in a
 * coroutine on the main dispatcher, which resumes the continuation after the four setters have
 * run.
 */
package dk.jp.android.features.articleList

import com.google.firebase.crashlytics.FirebaseCrashlytics
import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.util.getActivityName

/**
 * Applies the consent settings and resumes [continuation] once that is done.
 */
internal fun CoroutineScope.applyConsentSettings(
    activity: ArticleListActivity,
    continuation: CancellableContinuation<Unit>,
) {
    try {
        // With no consent management the continuation is resumed at once, so the suspended caller
        // continues with no settings applied.
        activity.consentManagement?.let { consentManagement ->
            val adCollectionConsent = consentManagement.isConsentDependentBannerAdsEnabled()
            val tailoredAdsConsent = consentManagement.isConsentDependentBannerAdsEnabled()
            val remoteConfigConsent = consentManagement.isFirebaseAnalyticsEnabled()
            val crashCollectionConsent = consentManagement.isFirebasePerformanceEnabled()

            launch(Dispatchers.Main) {
                // Set the consent for the analytics
                JPAnalyticsManager.getInstance(activity).setAdCollectionConsent(adCollectionConsent)
                JPAnalyticsManager.getInstance(activity).setTailoredAdsConsent(tailoredAdsConsent)
                JPAnalyticsManager.getInstance(activity).enableRemoteConfig(remoteConfigConsent)
                JPAnalyticsManager.getInstance(activity).enableCrashCollection(crashCollectionConsent)
                continuation.resume(Unit)
            }
        } ?: continuation.resume(Unit)
    } catch (exception: Exception) {
        // Only the synchronous reads and the launch call itself are inside this try; on failure
        // the error is logged on the IO dispatcher and the caller is still resumed.
        launch(Dispatchers.IO) {
            JPLog.logWarning(getActivityName(activity), exception.toString())
            JPLog.logCrash(FirebaseCrashlytics.getInstance(), getActivityName(activity), exception.fillInStackTrace(), "")
            continuation.resume(Unit)
        }
    }
}
