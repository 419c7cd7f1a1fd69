/*
 * Room database at version 1 over LockScreenDataTable, with schema export on and DateConverter
 * registered for type conversion; lockScreenDao gives its DAO.
 */
package com.lorrovia.translate.lockscreen.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import unnamed.DateConverter;
import unnamed.LockScreenDataDao;

@Database(entities = {LockScreenDataTable.class}, exportSchema = true, version = 1)
@TypeConverters({DateConverter.class})
public abstract class LockScreenDatabase extends RoomDatabase {
    public abstract LockScreenDataDao lockScreenDao();
}
