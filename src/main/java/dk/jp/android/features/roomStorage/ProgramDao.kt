/*
 * Caches ProgramRecord rows and looks one up by slug.
 */
package dk.jp.android.features.roomStorage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.database.entity.ProgramRecord

@Dao
abstract class ProgramDao {
    /**
     * A conflicting record replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(record: ProgramRecord)

    /**
     * Null when no row has that slug.
     */
    @Query("SELECT * FROM program WHERE slug = :slug")
    abstract fun getProgram(slug: String): ProgramRecord?
}
