package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The cached article template, as JSON; the table holds one row. */
@Entity(tableName = "article_template")
data class ArticleTemplateEntry(
    val json: String?,
    @PrimaryKey val id: Int = 0,
)
