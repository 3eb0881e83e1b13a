/*
 * Suspends the caller while one reading-list item record is inserted on the IO dispatcher of the
 * supplied scope.
 */
package app.frontpage.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class AddArticleCoroutine constructor(
    private val articleId: String,
    private val inReadingList: Boolean,
    private val repository: ReadingListRepository,
) {
    suspend fun run(externalScope: CoroutineScope) = suspendCancellableCoroutine<Unit> { cont ->
        externalScope.launch(Dispatchers.IO) {
            InsertCoroutine(articleId, inReadingList, repository, cont).run()
        }
        // On cancellation, a non-null cause is crash-logged through the repository.
        cont.invokeOnCancellation(InsertErrorHandler(repository))
    }
}
