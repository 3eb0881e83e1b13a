/*
 * Holds the cached first page of the reading list, clears it, and records when reading_list was
 * last written.
 */
package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class ReadingListDao : TimestampStore() {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveReadingList(entry: ReadingListPageEntry)

    @Query("SELECT * FROM reading_list LIMIT 1")
    abstract fun get(): ReadingListPageEntry?

    @Query("DELETE FROM reading_list")
    abstract fun clear()

    /**
     * Replaces the reading_list row in sync_timestamp; clear() leaves that row in place.
     */
    override fun saveTimestamp(timestamp: Long) = insertTimestamp(SyncTimestamp("reading_list", timestamp))
}
