/*
 * Room database at schema version 1, holding only the EntityTable key-value table, with schema
 * export off.
 */
package com.lorrovia.translate;

import androidx.annotation.Keep;
import androidx.room.Database;
import androidx.room.RoomDatabase;

@Keep
@Database(entities = {EntityTable.class}, exportSchema = false, version = 1)
public abstract class KVDatabase extends RoomDatabase {
    public abstract EntityDao entityDao();
}
