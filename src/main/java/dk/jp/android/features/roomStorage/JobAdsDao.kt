/*
 * Keeps the single cached job ads list and records when the job_ads table was last written.
 */
package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class JobAdsDao : TimestampStore() {
    /**
     * An entry with the default id 0 replaces the stored list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(entry: JobAdsEntry)

    @Query("SELECT * FROM job_ads LIMIT 1")
    abstract fun get(): JobAdsEntry?

    override fun saveTimestamp(timestamp: Long) = insertTimestamp(SyncTimestamp("job_ads", timestamp))
}
