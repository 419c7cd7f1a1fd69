/*
 * Room data access for the key-value entity table: it writes one row, or reads the value stored
 * under a key.
 */
package com.lorrovia.translate;

import androidx.annotation.Keep;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Keep
@Dao
public abstract class EntityDao {
    /**
     * Conflict strategy 1 is Room's REPLACE, so inserting an existing key overwrites its stored
     * value.
     */
    @Insert(onConflict = 1)
    public abstract void insertValue(EntityTable entityTable);

    @Query("SELECT value FROM entity WHERE `key`=:key")
    public abstract String queryValue(String key);
}
