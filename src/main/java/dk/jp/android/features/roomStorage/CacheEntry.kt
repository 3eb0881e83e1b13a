package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached front page, as JSON, by front page id. */
@Entity(tableName = "frontpage")
data class CacheEntry(
    @PrimaryKey val id: String,
    val json: String?,
)
