package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** When a cached table was last written from the backend, in epoch milliseconds. */
@Entity(tableName = "sync_timestamp")
data class SyncTimestamp(
    @PrimaryKey val tableName: String,
    val timestamp: Long,
)
