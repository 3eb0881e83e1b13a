/*
 * Opens one Room database, jp_room_database, holding the listed cache tables, and hands out a DAO
 * per table group; callers reach it through getInstance.
 */
package dk.jp.android.features.roomStorage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.database.entity.ProgramRecord

/** The app's local cache of backend content. */
@Database(
    entities = [
        CacheEntry::class,
        JobAdsEntry::class,
        MenuCacheEntry::class,
        ReadingListPageEntry::class,
        ReadingListItemRecord::class,
        ServicePageRecord::class,
        ArticleTemplateEntry::class,
        CachedArticle::class,
        SyncTimestamp::class,
        ProgramRecord::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class JPRoomDatabase : RoomDatabase() {
    abstract fun frontPageDao(): FrontPageDao
    abstract fun jobAdsDao(): JobAdsDao
    abstract fun menuDao(): MenuDao
    abstract fun readingListDao(): ReadingListDao
    abstract fun readingListItemDao(): ReadingListItemDao
    abstract fun servicePageDao(): ServicePageDao
    abstract fun articleTemplateDao(): ArticleTemplateDao
    abstract fun articleDao(): ArticleDao
    abstract fun programDao(): ProgramDao

    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees an instance another thread has
         * fully built.
         */
        @Volatile
        private var instance: JPRoomDatabase? = null

        /**
         * Double-checked locking: the first check skips the lock once the database exists, and the
         * second, inside the lock, keeps two racing callers from each building one.
         */
        fun getInstance(context: Context): JPRoomDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, JPRoomDatabase::class.java, "jp_room_database")
                    .build()
                    .also { instance = it }
            }
    }
}
