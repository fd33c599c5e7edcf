/*
 * Room database holding Message and LogItem tables, reached through two DAOs and a shared instance
 * created on first request.
 */
package net.bralara.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.bralara.app.bralaraConfig

/**
 * The schema version comes from config; because destructive fallback is enabled, a version change
 * without a migration drops and recreates the tables.
 */
@Database(entities = [Message::class, LogItem::class], version = bralaraConfig.DB_VERSION, exportSchema = false)
abstract class BralaraDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun logItemDao(): LogItemDao

    companion object {
        @Volatile
        private var INSTANCE: BralaraDatabase? = null
        fun getDatabase(context: Context): BralaraDatabase {
            if (INSTANCE == null) {
                synchronized(this) {
                    // Building from the application context keeps the stored instance from holding
                    // on to an activity or service context.
                    INSTANCE = Room
                        .databaseBuilder(context.applicationContext, BralaraDatabase::class.java, "bralara_database_9")
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            return INSTANCE!!
        }
    }
}
