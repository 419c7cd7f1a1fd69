/*
 * Provides string key-value storage backed by one lazily built Room database named key-value.db,
 * shared by every RoomHelper in the process.
 */
package com.lorrovia.translate

import android.content.Context
import androidx.annotation.Keep
import androidx.room.Room
import androidx.room.RoomDatabase

@Keep
class RoomHelper(private val database: KVDatabase) {
    companion object {
        @Volatile
        private var database: KVDatabase? = null

        @Synchronized
        fun obtain(context: Context): RoomHelper {
            if (database == null) {
                val builder: RoomDatabase.Builder<KVDatabase> =
                    Room.databaseBuilder(context, KVDatabase::class.java, "key-value.db")
                database = builder.fallbackToDestructiveMigration().build()
            }
            return RoomHelper(database!!)
        }

    }

    fun insertValue(key: String, value: String) {
        database.entityDao().insertValue(EntityTable(key, value))
    }

    fun queryValue(key: String): String? {
        return database.entityDao().queryValue(key)
    }

}
