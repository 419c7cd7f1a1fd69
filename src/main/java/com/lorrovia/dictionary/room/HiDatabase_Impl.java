/*
 * Implements the Room database over three tables, dictionary_history, dictionary_collect and
 * converse_history. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and
 * validates the tables and records the identity hash, then hands that delegate to the configured
 * SQLite helper factory. onOpen stores the opened database and starts the invalidation tracker,
 * which watches the same three tables. clearAllTables empties them in one transaction and then
 * compacts the file. The two DAO getters each build their DAO lazily, once, using this database
 * object as the lock.
 */
package com.lorrovia.dictionary.room;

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

/**
 * Hand-written Room code for HiDatabase. The SQL and the validation columns must describe
 * DictionaryHistory, DictionaryCollect and ConverseHistory.
 */
public final class HiDatabase_Impl extends HiDatabase {
    /**
     * Written into room_master_table when the tables are created, and passed to RoomOpenHelper as
     * both the identity and the legacy hash; Room compares the stored value with these on open, so
     * the table SQL and this value have to change together.
     */
    private static final String IDENTITY_HASH = "6a1f0e2c4b9d8e7f3a5c1b2d4e6f8a0c";

    /**
     * Volatile so the unlocked first read in historyDao sees a DAO fully built by another thread;
     * _collectDao relies on the same.
     */
    private volatile DictionaryHistoryDao _historyDao;

    private volatile DictionaryCollectDao _collectDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // AUTOINCREMENT keeps ids growing without reuse after deletes; msgType defaults to
                // 'native', and the validation entry for msgType repeats that default string.
                db.execSQL("CREATE TABLE IF NOT EXISTS `dictionary_history` (`sourceText` TEXT NOT NULL, `targetText` TEXT, `sourceLanguage` TEXT NOT NULL, `targetLanguage` TEXT NOT NULL, `millis` INTEGER NOT NULL, `msgType` TEXT NOT NULL DEFAULT 'native', `key` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` INTEGER NOT NULL)");
                // Here id is a plain INTEGER primary key, and historyKey defaults to an empty
                // string, matched by the "''" default in the validation map.
                db.execSQL("CREATE TABLE IF NOT EXISTS `dictionary_collect` (`id` INTEGER NOT NULL, `sourceText` TEXT NOT NULL, `targetText` TEXT NOT NULL, `sourceLanguage` TEXT NOT NULL, `targetLanguage` TEXT NOT NULL, `historyKey` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))");
                // wikiContent and parentId are the only nullable columns, which the validation map
                // marks with notNull false.
                db.execSQL("CREATE TABLE IF NOT EXISTS `converse_history` (`sourceText` TEXT NOT NULL, `targetText` TEXT NOT NULL, `wikiContent` TEXT, `sourceLanguage` TEXT NOT NULL, `targetLanguage` TEXT NOT NULL, `isLeft` INTEGER NOT NULL, `millis` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `parentId` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single identity row even if creation runs against an
                // existing master table.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Room uses this for a destructive migration; the callbacks hear of it only after
                // all three tables are gone.
                db.execSQL("DROP TABLE IF EXISTS `dictionary_history`");
                db.execSQL("DROP TABLE IF EXISTS `dictionary_collect`");
                db.execSQL("DROP TABLE IF EXISTS `converse_history`");
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Set first so the invalidation tracker and the onOpen callbacks run against an
                // already stored database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Column arguments: name, type, notNull, primary key position, default, origin.
                HashMap<String, TableInfo.Column> history = new HashMap<>(9);
                // Each entry must mirror the SQL above: sourceText is TEXT NOT NULL there, so
                // notNull is true here, while targetText, which is nullable there, gets false.
                history.put("sourceText", new TableInfo.Column("sourceText", "TEXT", true, 0, null, 1));
                history.put("targetText", new TableInfo.Column("targetText", "TEXT", false, 0, null, 1));
                history.put("sourceLanguage", new TableInfo.Column("sourceLanguage", "TEXT", true, 0, null, 1));
                history.put("targetLanguage", new TableInfo.Column("targetLanguage", "TEXT", true, 0, null, 1));
                history.put("millis", new TableInfo.Column("millis", "INTEGER", true, 0, null, 1));
                history.put("msgType", new TableInfo.Column("msgType", "TEXT", true, 0, "'native'", 1));
                history.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
                // id is the only key column, so its primary key position is 1 and every other
                // column's is 0.
                history.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                history.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                // A mismatch returns at once, so dictionary_collect and converse_history are
                // checked only after dictionary_history passes.
                RoomOpenHelper.ValidationResult result = validate(db, "dictionary_history", history);
                if (!result.isValid) return result;

                HashMap<String, TableInfo.Column> collect = new HashMap<>(6);
                collect.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                collect.put("sourceText", new TableInfo.Column("sourceText", "TEXT", true, 0, null, 1));
                collect.put("targetText", new TableInfo.Column("targetText", "TEXT", true, 0, null, 1));
                collect.put("sourceLanguage", new TableInfo.Column("sourceLanguage", "TEXT", true, 0, null, 1));
                collect.put("targetLanguage", new TableInfo.Column("targetLanguage", "TEXT", true, 0, null, 1));
                collect.put("historyKey", new TableInfo.Column("historyKey", "TEXT", true, 0, "''", 1));
                result = validate(db, "dictionary_collect", collect);
                if (!result.isValid) return result;

                HashMap<String, TableInfo.Column> converse = new HashMap<>(10);
                converse.put("sourceText", new TableInfo.Column("sourceText", "TEXT", true, 0, null, 1));
                converse.put("targetText", new TableInfo.Column("targetText", "TEXT", true, 0, null, 1));
                converse.put("wikiContent", new TableInfo.Column("wikiContent", "TEXT", false, 0, null, 1));
                converse.put("sourceLanguage", new TableInfo.Column("sourceLanguage", "TEXT", true, 0, null, 1));
                converse.put("targetLanguage", new TableInfo.Column("targetLanguage", "TEXT", true, 0, null, 1));
                converse.put("isLeft", new TableInfo.Column("isLeft", "INTEGER", true, 0, null, 1));
                converse.put("millis", new TableInfo.Column("millis", "INTEGER", true, 0, null, 1));
                converse.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                converse.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
                converse.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0, null, 1));
                return validate(db, "converse_history", converse);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name).callback(openHelper);
        // The helper carries the configured name (a null name gives an in-memory database) and the
        // RoomOpenHelper as its callback, so the factory's opens call back into the delegate
        // above.
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    // Any difference in columns, types, nullability or key order fails validation
    private static RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase db, String table, Map<String, TableInfo.Column> columns) {
        // Empty foreign key and index sets, since none of the three tables declares either in its
        // SQL.
        TableInfo expected = new TableInfo(table, columns, new HashSet<>(0), new HashSet<>(0));
        TableInfo found = TableInfo.read(db, table);
        if (expected.equals(found)) {
            return new RoomOpenHelper.ValidationResult(true, null);
        }
        // The message names the table and prints both descriptions, e.g. "dictionary_collect."
        // then the expected layout, then what the file holds.
        return new RoomOpenHelper.ValidationResult(false, table + ".\n Expected:\n" + expected + "\n Found:\n" + found);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "dictionary_history", "dictionary_collect", "converse_history");
    }

    @Override
    public void clearAllTables() {
        // Room throws here on the main thread unless its configuration allows main-thread queries.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // Room's transaction calls make the three deletes commit together; if a delete throws,
            // setTransactionSuccessful is skipped and all three roll back.
            super.beginTransaction();
            db.execSQL("DELETE FROM `dictionary_history`");
            db.execSQL("DELETE FROM `dictionary_collect`");
            db.execSQL("DELETE FROM `converse_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs even when a delete threw; a full checkpoint moves write-ahead log pages into
            // the main file so that VACUUM can then shrink it.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so when this runs inside an outer
            // transaction that endTransaction left open, the file is not compacted.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public DictionaryHistoryDao historyDao() {
        // Double-checked lazy creation: the fast path skips the lock once the DAO exists, and the
        // recheck under the lock keeps two threads from each building one.
        if (_historyDao != null) {
            return _historyDao;
        }
        synchronized (this) {
            if (_historyDao == null) {
                _historyDao = new DictionaryHistoryDao_Impl(this);
            }
            return _historyDao;
        }
    }

    @Override
    public DictionaryCollectDao collectDao() {
        if (_collectDao != null) {
            return _collectDao;
        }
        synchronized (this) {
            if (_collectDao == null) {
                _collectDao = new DictionaryCollectDao_Impl(this);
            }
            return _collectDao;
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map map) {
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // The DAOs make their own TranslatorKindConverter
        return new HashMap<>();
    }
}
