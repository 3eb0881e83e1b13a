package app.frontpage.sync

import dk.jp.android.entities.bff.readingList.ReadingListWithOffset

/**
 * Fallback that always yields null, offering no alternative reading list.
 */
class NoopSuspendFunction : suspend () -> ReadingListWithOffset? {
    override suspend fun invoke(): ReadingListWithOffset? = null
}
