/*
 * Builds the Room database for history, favourite and conversation entities and hands out a single
 * shared instance through getDatabase, stored in the file hi_database; only the history and
 * favourite DAOs are exposed.
 */
package com.lorrovia.dictionary.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lorrovia.translate.ui.dictionary.favorites.room.ConverseHistory
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory

/**
 * History, favourites and conversation records. HiDatabase_Impl is written by hand.
 */
@Database(
    entities = [DictionaryHistory::class, DictionaryCollect::class, ConverseHistory::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(TranslatorKindConverter::class)
abstract class HiDatabase : RoomDatabase() {
    abstract fun historyDao(): DictionaryHistoryDao

    abstract fun collectDao(): DictionaryCollectDao

    companion object {
        /**
         * Volatile so a thread reading it outside the lock sees a fully built instance.
         */
        @Volatile
        private var instance: HiDatabase? = null

        // One instance per process
        @JvmStatic
        fun getDatabase(context: Context): HiDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so a thread that waited returns the instance
                // another just built; applicationContext keeps the singleton from holding an
                // activity.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    HiDatabase::class.java,
                    "hi_database",
                ).build().also { instance = it }
            }
    }
}
