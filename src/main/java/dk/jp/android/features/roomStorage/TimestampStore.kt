package dk.jp.android.features.roomStorage

import androidx.room.Insert
import androidx.room.OnConflictStrategy

/** A cached table that records when it was last written, one sync_timestamp row per table. */
abstract class TimestampStore {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertTimestamp(timestamp: SyncTimestamp)

    abstract fun saveTimestamp(timestamp: Long)
}
