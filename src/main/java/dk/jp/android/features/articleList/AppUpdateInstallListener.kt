/*
 * Sends install state updates from the Play update manager to the article list activity: a
 * finished download shows the update-ready prompt, and a finished install stops the loading
 * indicator.
 */
package dk.jp.android.features.articleList

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

// Reacts to in-app update install state changes.
class AppUpdateInstallListener(private val activity: ArticleListActivity) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> activity.showUpdateReady()

            InstallStatus.INSTALLED -> {
                activity.updateProgress.setLoading(false)
                // Unregisters itself after installation so no further states reach the activity;
                // every other status falls through the when with no action.
                activity.appUpdateManager.unregisterListener(this)
            }
        }
    }
}
