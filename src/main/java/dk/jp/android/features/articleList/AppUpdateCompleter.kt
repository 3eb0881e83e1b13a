/*
 * Asks the Play update manager to finish a downloaded in-app update, then stops the activity's
 * install state listener and clears its loading indicator.
 */
package dk.jp.android.features.articleList

import com.google.android.play.core.ktx.requestCompleteUpdate
import dk.jp.common.JPLog

class AppUpdateCompleter(
    private val activity: ArticleListActivity
) {
    // Call install automatically
    suspend operator fun invoke() {
        try {
            activity.appUpdateManager.requestCompleteUpdate()
            activity.appUpdateManager.unregisterListener(activity.installStateListener)
        } catch (e: Exception) {
            JPLog.logCrash(activity.crashlytics, "INAPP_LOG_TAG", e.fillInStackTrace())
        }

        // Loading is cleared whether or not completion threw, because this step sits after the
        // try/catch.
        activity.updateProgress.setLoading(false)
    }
}
