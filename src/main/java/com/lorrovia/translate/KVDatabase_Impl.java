/*
 * Room's concrete KVDatabase: it builds the SQLite open helper, creates and validates the single
 * entity table, and hands out one lazily made EntityDaoImpl. When the file is opened,
 * RoomOpenHelper drives the delegate. It calls createAllTables on a new file and onValidateSchema
 * to compare the live table with the expected shape. It then calls onOpen, which stores the
 * database and starts invalidation tracking before any registered callbacks run. clearAllTables
 * deletes every row inside a transaction and then compacts the file.
 */
package com.lorrovia.translate;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.EntityDaoImpl;

public final class KVDatabase_Impl extends KVDatabase {
    /**
     * Cached DAO; it is volatile so the unlocked read in entityDao sees a fully built object.
     */
    public volatile EntityDao _entityDao;

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The 1 given to the delegate is the schema version and matches version = 1 on KVDatabase.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // `key` is the primary key and both columns are NOT NULL, so there is one row per
                // key and SQLite rejects null keys or values.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `entity` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity hash, which must equal the first hash passed to
                // RoomOpenHelper below, or Room's identity check fails when an existing file is
                // opened.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '22aaadf2a8be1a0b0ec48e8bc6b4b0b9')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Destructive path: the entity table is the only data table, so all stored pairs
                // are lost here.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `entity`");
                // mCallbacks may be null, so each notification loop in this delegate is guarded.
                if (KVDatabase_Impl.this.mCallbacks != null) {
                    int size = KVDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) KVDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (KVDatabase_Impl.this.mCallbacks != null) {
                    int size = KVDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) KVDatabase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase is set first because the invalidation tracker and the callbacks below
                // work on the opened database.
                KVDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                KVDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (KVDatabase_Impl.this.mCallbacks != null) {
                    int size = KVDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) KVDatabase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Removes full-text-search sync triggers before a migration; this schema has no
                // FTS tables, so it normally finds none.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                HashMap hashMap = new HashMap(2);
                // Each Column gives name, SQL type, not-null flag and primary key position; `key`
                // is position 1, while `value` below has 0, meaning it is not part of the key.
                hashMap.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                hashMap.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                // Empty sets mean no foreign keys and no indices are expected, so an extra index
                // on the live table also fails validation.
                TableInfo tableInfo = new TableInfo("entity", hashMap, new HashSet(0), new HashSet(0));
                // Reads the actual columns, foreign keys and indices of entity from the open file
                // for comparison.
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "entity");
                if (tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // The failure message carries both shapes so the resulting error shows the
                // difference, for example a `value` column that allows null.
                return new RoomOpenHelper.ValidationResult(false, "entity(com.lorrovia.translate.EntityTable).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
            }
        }, "22aaadf2a8be1a0b0ec48e8bc6b4b0b9", "1d954f5985c239ca37e58cad9186abd2");
        // The helper gets the database name from the configuration and uses roomOpenHelper as its
        // callback, which routes create, upgrade and open events into the delegate above.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builder.name(databaseConfiguration.name).callback(roomOpenHelper);
        return databaseConfiguration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // Tracks changes to entity only; the two empty maps mean there are no shadow tables and no
        // views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "entity");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Throws on the main thread unless main-thread queries were allowed, since the delete and
        // VACUUM can block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // RoomDatabase's own transaction methods are used so invalidation tracking learns of
            // the delete.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `entity`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even when the delete throws, so the transaction never stays open; without
            // setTransactionSuccessful the delete is rolled back.
            super.endTransaction();
            // A full write-ahead-log checkpoint moves the cleared state into the main file before
            // compaction, and the returned cursor is closed at once.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open; the delete then commits with that outer transaction.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // com.lorrovia.translate.KVDatabase
    public EntityDao entityDao() {
        EntityDao entityDao;
        // Fast path without locking once the DAO exists.
        if (this._entityDao != null) {
            return this._entityDao;
        }
        // The second check under the lock makes racing first calls create only one EntityDaoImpl,
        // which every caller then shares.
        synchronized (this) {
            if (this._entityDao == null) {
                this._entityDao = new EntityDaoImpl(this);
            }
            entityDao = this._entityDao;
        }
        return entityDao;
    }

    @Override // androidx.room.RoomDatabase
    public List getAutoMigrations(Map map) {
        // No auto-migrations are declared for this schema.
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public Map getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // Maps the DAO class to the type converters its implementation needs, so Room can check
        // them against those given to the builder.
        hashMap.put(EntityDao.class, EntityDaoImpl.getRequiredConverters());
        return hashMap;
    }
}
