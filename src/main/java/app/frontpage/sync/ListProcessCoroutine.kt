/*
 * Callable data handler that forwards a fetched JobAd list to repository.processList.
 */
package app.frontpage.sync

import dk.jp.android.entities.jobAds.JobAd

internal class ListProcessCoroutine(private val repository: ReadingListRepository) {
    suspend operator fun invoke(list: List<JobAd>) {
        repository.processList(list)
    }
}
