/*
 * Room's concrete LockScreenDatabase for one table, lock_screen_data_table. Each row holds a
 * dictionary name, word, optional def, pos and pron, favorite, read and shown flags, read dates, a
 * translation and source and target languages. RoomOpenHelper calls the delegate in
 * createOpenHelper to create the table on a new file and to check the live columns against the
 * expected fourteen. On open, the delegate stores the database and starts invalidation tracking
 * before notifying callbacks. lockScreenDao lazily builds a single LockScreenDataDaoImpl shared by
 * all callers. clearAllTables empties the table in a transaction, then checkpoints and compacts
 * the file.
 */
package com.lorrovia.translate.lockscreen.room;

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

import unnamed.LockScreenDataDao;
import unnamed.LockScreenDataDaoImpl;

public final class LockScreenDatabase_Impl extends LockScreenDatabase {
    /**
     * volatile lets the unlocked read in lockScreenDao see a fully built DAO.
     */
    public volatile LockScreenDataDao _lockScreenDataDao;

    @Override // com.lorrovia.translate.lockscreen.room.LockScreenDatabase
    public LockScreenDataDao lockScreenDao() {
        LockScreenDataDao lockScreenDataDao;
        // Unlocked fast path that relies on the volatile field above.
        if (this._lockScreenDataDao != null) {
            return this._lockScreenDataDao;
        }
        // Rechecks under the lock so concurrent first calls build only one LockScreenDataDaoImpl,
        // and every caller gets that same instance.
        synchronized (this) {
            if (this._lockScreenDataDao == null) {
                this._lockScreenDataDao = new LockScreenDataDaoImpl(this);
            }
            lockScreenDataDao = this._lockScreenDataDao;
        }
        return lockScreenDataDao;
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Fails fast on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // RoomDatabase's own transaction calls keep the invalidation tracker in step, so
            // observers of lock_screen_data_table learn of the delete.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `lock_screen_data_table`");
            super.setTransactionSuccessful();
        } finally {
            // Always runs, so a failed delete is rolled back rather than leaving the transaction
            // open.
            super.endTransaction();
            // A full checkpoint moves the write-ahead log into the main file before VACUUM;
            // closing the returned cursor releases it immediately.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when this call is nested in
            // an outer one, and the delete then commits with that outer transaction.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // Observes only lock_screen_data_table; there are no shadow tables or views to map.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "lock_screen_data_table");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Delegate version 1 matches version = 1 on LockScreenDatabase; Room compares it with the
        // version stored in the file to decide whether to migrate.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(1) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // _id is an AUTOINCREMENT integer key, so SQLite never reuses ids after deletion;
                // NOT NULL columns such as word and sourceLanguage reject null, while def, pos,
                // pron, readDate, translation and targetLanguage may be null.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `lock_screen_data_table` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dictionaryName` TEXT NOT NULL, `word` TEXT NOT NULL, `def` TEXT, `pos` TEXT, `pron` TEXT, `isFavorite` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `readDate` INTEGER, `readDateString` TEXT, `isShown` INTEGER NOT NULL, `translation` TEXT, `sourceLanguage` TEXT NOT NULL, `targetLanguage` TEXT)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash stored here must equal the first hash passed with the
                // delegate, or Room rejects the existing file on open.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1e352256494c72424dcbe5ba69b2bd09')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Destructive path: it drops the only data table, losing every row, then tells
                // each registered callback; mCallbacks may be null, hence the guard.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `lock_screen_data_table`");
                if (LockScreenDatabase_Impl.this.mCallbacks != null) {
                    int size = LockScreenDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) LockScreenDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (LockScreenDatabase_Impl.this.mCallbacks != null) {
                    int size = LockScreenDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) LockScreenDatabase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase is set first, since the invalidation tracker and the callbacks use the
                // opened database.
                LockScreenDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                LockScreenDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (LockScreenDatabase_Impl.this.mCallbacks != null) {
                    int size = LockScreenDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) LockScreenDatabase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Clears full-text-search sync triggers before migration; this table is not FTS,
                // so it normally finds none.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Expected shape of all fourteen columns; each Column gives name, SQL type,
                // not-null flag and primary key position, where 0 means the column is not in the
                // key.
                HashMap hashMap = new HashMap(14);
                // _id alone is the primary key, at position 1.
                hashMap.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                hashMap.put("dictionaryName", new TableInfo.Column("dictionaryName", "TEXT", true, 0, null, 1));
                hashMap.put("word", new TableInfo.Column("word", "TEXT", true, 0, null, 1));
                hashMap.put("def", new TableInfo.Column("def", "TEXT", false, 0, null, 1));
                hashMap.put("pos", new TableInfo.Column("pos", "TEXT", false, 0, null, 1));
                hashMap.put("pron", new TableInfo.Column("pron", "TEXT", false, 0, null, 1));
                hashMap.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0, null, 1));
                hashMap.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, 1));
                hashMap.put("readDate", new TableInfo.Column("readDate", "INTEGER", false, 0, null, 1));
                hashMap.put("readDateString", new TableInfo.Column("readDateString", "TEXT", false, 0, null, 1));
                hashMap.put("isShown", new TableInfo.Column("isShown", "INTEGER", true, 0, null, 1));
                hashMap.put("translation", new TableInfo.Column("translation", "TEXT", false, 0, null, 1));
                hashMap.put("sourceLanguage", new TableInfo.Column("sourceLanguage", "TEXT", true, 0, null, 1));
                hashMap.put("targetLanguage", new TableInfo.Column("targetLanguage", "TEXT", false, 0, null, 1));
                // Empty sets mean no foreign keys and no indices are expected, so an extra index
                // in the file fails the check.
                TableInfo tableInfo = new TableInfo("lock_screen_data_table", hashMap, new HashSet(0), new HashSet(0));
                // Reads the live table definition for an equality check against the expected one.
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "lock_screen_data_table");
                if (tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // The mismatch text lists the expected and found shapes; for instance, a file
                // where word allows null fails here and shows both.
                return new RoomOpenHelper.ValidationResult(false, "lock_screen_data_table(com.lorrovia.translate.lockscreen.room.LockScreenDataTable).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }
        }, "1e352256494c72424dcbe5ba69b2bd09", "d23c7a4955014025abb8a346b1cd7fa5");
        // Configures the helper with the database name and with roomOpenHelper as its open
        // callback, which routes lifecycle events into the delegate above.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builder.name(databaseConfiguration.name).callback(roomOpenHelper);
        // The configured factory builds the actual SQLite open helper from that configuration.
        return databaseConfiguration.sqliteOpenHelperFactory.create(builder.build());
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
        // Lists the converters LockScreenDataDaoImpl requires, keyed by its DAO class, so Room can
        // verify that they were supplied.
        hashMap.put(LockScreenDataDao.class, LockScreenDataDaoImpl.getRequiredConverters());
        return hashMap;
    }
}
