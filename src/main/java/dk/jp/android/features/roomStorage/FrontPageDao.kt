/*
 * Stores and loads cached front pages by id, and records when the frontpage table was last
 * written.
 */
package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class FrontPageDao : TimestampStore() {
    /**
     * An entry whose id is already cached replaces its old JSON.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(vararg entries: CacheEntry)

    @Query("SELECT * FROM frontpage WHERE id IN (:ids)")
    abstract fun loadAll(ids: Set<String>): List<CacheEntry>

    override fun saveTimestamp(timestamp: Long) = insertTimestamp(SyncTimestamp("frontpage", timestamp))
}
