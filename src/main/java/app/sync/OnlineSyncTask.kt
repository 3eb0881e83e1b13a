/*
 * Requests job ads through bffService for any loader other than OFFLINE, and only while the
 * connectivity monitor reports a connection.
 */
package app.sync

import dk.jp.common.NetworkConnectivityMonitor

class OnlineSyncTask (
    private val loader: ArticleLoader,
    private val repo: MedWatchRepository
){
    suspend fun run() {
        if (loader != ArticleLoader.OFFLINE) {
            if (NetworkConnectivityMonitor.instance.isConnected()) {
                repo.bffService.getJobAds(loader)
            }
        }
    }
}
