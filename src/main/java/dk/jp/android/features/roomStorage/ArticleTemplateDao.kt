/*
 * Writes and reads the one cached article template row.
 */
package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class ArticleTemplateDao {
    /**
     * An entry with the default id 0 overwrites the template stored before it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(entry: ArticleTemplateEntry)

    @Query("SELECT * FROM article_template LIMIT 1")
    abstract fun get(): ArticleTemplateEntry?
}
