/*
 * Writes and reads the one cached drawer menu row.
 */
package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class MenuDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(entry: MenuCacheEntry)

    /**
     * Null when no menu has been cached yet.
     */
    @Query("SELECT * FROM menu LIMIT 1")
    abstract fun get(): MenuCacheEntry?
}
