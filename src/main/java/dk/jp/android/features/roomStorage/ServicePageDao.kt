/*
 * Caches service pages keyed by URL: stores them one at a time, and fetches and deletes them by
 * sets of URLs.
 */
package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class ServicePageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrReplacePage(page: ServicePageRecord)

    @Query("SELECT * FROM service_page WHERE url IN (:urls)")
    abstract fun getPages(urls: Set<String>): List<ServicePageRecord>

    /**
     * Returns how many rows were deleted; URLs that are not cached add nothing.
     */
    @Query("DELETE FROM service_page WHERE url IN (:urls)")
    abstract fun removePages(urls: Set<String>): Int
}
