package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class ReadingListItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(item: ReadingListItemRecord)

    /** True when the article was last recorded as in the reading list. */
    @Query("SELECT EXISTS(SELECT 1 FROM reading_list_item WHERE articleId = :articleId AND inReadingList)")
    abstract fun exists(articleId: String): Boolean

    @Query("DELETE FROM reading_list_item")
    abstract fun clear()
}
