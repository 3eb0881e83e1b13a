/*
 * Builds a reading-list item record from the article id and flag and inserts it. A failure is
 * logged instead of thrown.
 */
package app.frontpage.sync

import dk.jp.common.JPLog
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import dk.jp.android.features.roomStorage.ReadingListItemRecord

internal class InsertCoroutine(
    private val articleId: String,
    private val inReadingList: Boolean,
    private val repository: ReadingListRepository,
    private val cont: CancellableContinuation<Unit>,
) {
    fun run() {
        val item = try {
            ReadingListItemRecord(articleId, inReadingList)
        } catch (e: Exception) {
            JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace(), "")
            // A failed construction skips the insert.
            null
        }
        item?.let {
            try {
                repository.database.readingListItemDao().insert(it)
            } catch (e: Exception) {
                JPLog.logCrash(repository.crashlytics, repository.tag, e.fillInStackTrace())
            }
        }
        // Reached after caught construction or insert failures as well, so the suspended caller
        // still resumes.
        cont.resume(Unit)
    }
}
