package dk.jp.android.features.roomStorage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The cached job ads list, as JSON; the table holds one row. */
@Entity(tableName = "job_ads")
data class JobAdsEntry(
    val json: String?,
    @PrimaryKey val id: Int = 0,
)
