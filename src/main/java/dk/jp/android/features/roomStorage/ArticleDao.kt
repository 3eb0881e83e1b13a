/*
 * Reads cached articles by id and stamps when the article table was last written.
 */
package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Query

@Dao
abstract class ArticleDao : TimestampStore() {
    /**
     * Ids with no cached row are simply missing from the result.
     */
    @Query("SELECT * FROM article WHERE id IN (:ids)")
    abstract fun getArticles(ids: Set<String>): List<CachedArticle>

    override fun saveTimestamp(timestamp: Long) = insertTimestamp(SyncTimestamp("article", timestamp))
}
