package app.sync

import app.sync.MedWatchRepository as ContentRepository
import dk.jp.common.NetworkConnectivityMonitor

class OnlineSyncTask (
    private val status: ArticleLoader,
    private val repo: ContentRepository
){
    suspend fun run() {
        // Remote sync runs only outside OFFLINE mode and only with connectivity.
        if (status != ArticleLoader.OFFLINE) {
            if (NetworkConnectivityMonitor.instance.isConnected()) {
                repo.bffService.getJobAds(status)
            }
        }
    }
}
