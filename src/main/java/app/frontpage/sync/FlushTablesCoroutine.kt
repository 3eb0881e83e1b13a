/*
 * Saves the current time as a timestamp for the article, front-page, job-ad and reading-list DAOs.
 * It then resumes the waiting continuation with the repository's database.
 */
package app.frontpage.sync

import dk.jp.android.features.roomStorage.JPRoomDatabase
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class FlushTablesCoroutine(
    private val repository: ReadingListRepository,
    private val cont: CancellableContinuation<JPRoomDatabase>,
) {
    suspend fun run() {
        val database = repository.database.apply {
            listOf(articleDao(), frontPageDao(), jobAdsDao(), readingListDao()).forEach {
                // The clock is read again for each DAO.
                repository.saveTimestamp(it, System.currentTimeMillis())
            }
        }
        cont.resume(database)
    }
}
