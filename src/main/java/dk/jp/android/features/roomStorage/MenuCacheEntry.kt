package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The cached drawer menu, as JSON; the table holds one row. */
@Entity(tableName = "menu")
data class MenuCacheEntry(
    val json: String?,
    @PrimaryKey val id: Int = 0,
)
