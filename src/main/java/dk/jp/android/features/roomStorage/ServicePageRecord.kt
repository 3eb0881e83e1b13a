package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A cached service page, as JSON, by its URL. */
@Entity(tableName = "service_page")
data class ServicePageRecord(
    @PrimaryKey val url: String,
    val json: String?,
)
