package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The cached first page of the reading list, as JSON; the table holds one row. */
@Entity(tableName = "reading_list")
data class ReadingListPageEntry(
    val json: String?,
    @PrimaryKey val id: Int = 0,
)
