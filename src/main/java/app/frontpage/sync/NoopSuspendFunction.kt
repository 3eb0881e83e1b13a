/*
 * Fallback supplier that always returns null, for requests that need no fallback result.
 */
package app.frontpage.sync

import dk.jp.android.entities.bff.readingList.ReadingListWithOffset

class NoopSuspendFunction : suspend () -> FetchResult<ReadingListWithOffset>? {
    override suspend fun invoke(): FetchResult<ReadingListWithOffset>? = null
}
