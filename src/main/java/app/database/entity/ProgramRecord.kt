package app.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A podcast program, as JSON, by its slug. */
@Entity(tableName = "program")
data class ProgramRecord(
    @PrimaryKey val slug: String,
    val json: String,
)
