/*
 * Implements DictionaryCollectDao with fixed SQL over a RoomDatabase. Reads go through query,
 * which maps each cursor row to a DictionaryCollect, and statements matched on text and languages
 * bind their three strings through textQuery. Single-row inserts and deletes use the Room adapters
 * built in the constructor, while deletes by text or by id compile a statement in execute. Every
 * public method asserts it is not inside a suspending transaction, and each write runs in its own
 * transaction that commits only when the statement returns without throwing.
 */
package com.lorrovia.dictionary.room;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hand-written Room DAO for dictionary_collect. The id is the caller's (a history id), never
 * generated, so inserting an existing id replaces that row.
 */
public final class DictionaryCollectDao_Impl implements DictionaryCollectDao {
    /**
     * Its three placeholders are bound by textQuery in the order text, source language, target
     * language.
     */
    private static final String WHERE_TEXT = " WHERE sourceText = ? AND sourceLanguage = ? AND targetLanguage = ?";

    private final RoomDatabase database;

    private final EntityInsertionAdapter<DictionaryCollect> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<DictionaryCollect> deletionAdapter;

    public DictionaryCollectDao_Impl(@NonNull RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<DictionaryCollect>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                // With OR REPLACE and the id bound as given, writing a favourite whose id already
                // exists deletes the old row before inserting the new one.
                return "INSERT OR REPLACE INTO `dictionary_collect` (`id`,`sourceText`,`targetText`,`sourceLanguage`,`targetLanguage`,`historyKey`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull SupportSQLiteStatement statement, @NonNull DictionaryCollect entity) {
                statement.bindLong(1, entity.getId());
                // bindString takes no null, so every text field of a favourite, historyKey
                // included, must be set before insert.
                statement.bindString(2, entity.getSourceText());
                statement.bindString(3, entity.getTargetText());
                statement.bindString(4, entity.getSourceLanguage());
                statement.bindString(5, entity.getTargetLanguage());
                statement.bindString(6, entity.getHistoryKey());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<DictionaryCollect>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                // Matches on id only; the entity's other fields play no part.
                return "DELETE FROM `dictionary_collect` WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull SupportSQLiteStatement statement, @NonNull DictionaryCollect entity) {
                statement.bindLong(1, entity.getId());
            }
        };
    }

    @Override
    public List<DictionaryCollect> getAll() {
        return query(RoomSQLiteQuery.acquire("SELECT * FROM dictionary_collect ORDER BY rowid DESC", 0));
    }

    @Override
    public List<DictionaryCollect> findCollects(String sourceText, String sourceLanguage, String targetLanguage) {
        return query(textQuery("SELECT * FROM dictionary_collect" + WHERE_TEXT, sourceText, sourceLanguage, targetLanguage));
    }

    @Override
    public int countRecords(String sourceText, String sourceLanguage, String targetLanguage) {
        // Uses DBUtil directly instead of query because the result is one count column, not entity
        // rows.
        database.assertNotSuspendingTransaction();
        RoomSQLiteQuery statement = textQuery("SELECT COUNT(*) FROM dictionary_collect" + WHERE_TEXT, sourceText, sourceLanguage, targetLanguage);
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // COUNT(*) returns one row; the 0 covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            // release returns the query to Room's shared pool, so it must not be touched
            // afterwards.
            statement.release();
        }
    }

    @Override
    public void deleteRecords(String sourceText, String sourceLanguage, String targetLanguage) {
        // Removes every favourite of this text and language pair, whatever their ids.
        execute("DELETE FROM dictionary_collect" + WHERE_TEXT, sourceText, sourceLanguage, targetLanguage);
    }

    @Override
    public long insertCollect(DictionaryCollect collect) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            long id = insertionAdapter.insertAndReturnId(collect);
            // Reached only if the insert returns; if it throws, endTransaction rolls the write
            // back.
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insert(DictionaryCollect collect) {
        return insertCollect(collect);
    }

    @Override
    public void deleteCollect(DictionaryCollect collect) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            deletionAdapter.handle(collect);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteCollect(long historyId) {
        // Same removal as the entity overload, but needs only the id.
        deleteByHistoryId(historyId);
    }

    @Override
    public void deleteByHistoryId(long historyId) {
        execute("DELETE FROM dictionary_collect WHERE id = ?", historyId);
    }

    @Override
    public DictionaryCollect getCollectByHistoryId(long historyId) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM dictionary_collect WHERE id = ?", 1);
        statement.bindLong(1, historyId);
        List<DictionaryCollect> list = query(statement);
        // First match, or null when no favourite has this id.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The caller owns the returned query and must release it, as query and countRecords do in
     * finally.
     */
    private RoomSQLiteQuery textQuery(String sql, String sourceText, String sourceLanguage, String targetLanguage) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 3);
        statement.bindString(1, sourceText);
        statement.bindString(2, sourceLanguage);
        statement.bindString(3, targetLanguage);
        return statement;
    }

    // Runs one write statement in a transaction; args are bound in order (Long or String)
    private void execute(String sql, Object... args) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = database.compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // deleteByHistoryId's long arrives autoboxed as Long; every other argument must be a
            // non-null String, since it is cast and bound as text.
            if (args[i] instanceof Long) {
                statement.bindLong(i + 1, (Long) args[i]);
            } else {
                statement.bindString(i + 1, (String) args[i]);
            }
        }
        // Binding happens before the transaction opens, so a bad argument throws with no
        // transaction left open.
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // close sits in its own try so its IOException cannot mask the outcome of the
            // committed or rolled-back write.
            try {
                statement.close();
            } catch (IOException ignored) {
            }
        }
    }

    private List<DictionaryCollect> query(RoomSQLiteQuery statement) {
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Indexes are looked up by name once per query; a missing column throws before any row
            // is read.
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int sourceText = CursorUtil.getColumnIndexOrThrow(cursor, "sourceText");
            int targetText = CursorUtil.getColumnIndexOrThrow(cursor, "targetText");
            int sourceLanguage = CursorUtil.getColumnIndexOrThrow(cursor, "sourceLanguage");
            int targetLanguage = CursorUtil.getColumnIndexOrThrow(cursor, "targetLanguage");
            int historyKey = CursorUtil.getColumnIndexOrThrow(cursor, "historyKey");
            // Sized to the row count; no rows give an empty list, not null.
            List<DictionaryCollect> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                result.add(new DictionaryCollect(
                        cursor.getLong(id),
                        cursor.getString(sourceText),
                        cursor.getString(targetText),
                        cursor.getString(sourceLanguage),
                        cursor.getString(targetLanguage),
                        cursor.getString(historyKey)));
            }
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
