package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class ReadingListItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(item: ReadingListItemRecord)

    /** True or false as last recorded for the article, null when it was never recorded. */
    @Query("SELECT inReadingList FROM reading_list_item WHERE articleId = :articleId")
    abstract fun exists(articleId: String): Boolean?
}
