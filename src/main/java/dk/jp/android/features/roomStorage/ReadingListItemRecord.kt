package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Whether an article was last seen in the user's reading list. */
@Entity(tableName = "reading_list_item")
data class ReadingListItemRecord(
    @PrimaryKey val articleId: String,
    val inReadingList: Boolean,
)
