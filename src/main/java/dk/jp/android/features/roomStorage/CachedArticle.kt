package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached article, as JSON, with the version it had when cached. */
@Entity(tableName = "article")
data class CachedArticle(
    @PrimaryKey val id: String,
    val json: String?,
    val version: String?,
)
