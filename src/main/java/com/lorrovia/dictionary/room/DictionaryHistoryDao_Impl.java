/*
 * Implements DictionaryHistoryDao with hand-written SQL over a RoomDatabase. Insert and update
 * share bindHistory for placeholders 1 to 9, and update binds the id once more as placeholder 10
 * for its WHERE clause. Every read goes through query, which rebuilds DictionaryHistory objects
 * and turns the stored msgType string back into a kind with the same converter instance used on
 * write. Single-row lookups take the first element of that list or return null, and each write
 * asserts it is outside a suspending transaction and runs in its own transaction.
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

import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hand-written Room DAO for dictionary_history. Column order in the SQL and the bind indexes must
 * follow each other; msgType goes through TranslatorKindConverter.
 */
public final class DictionaryHistoryDao_Impl implements DictionaryHistoryDao {
    /**
     * Changing this list means changing bindHistory, the nine VALUES placeholders and the UPDATE
     * SET list together.
     */
    private static final String COLUMNS = "`sourceText`,`targetText`,`sourceLanguage`,`targetLanguage`,`millis`,`msgType`,`key`,`id`,`status`";

    /**
     * Only the newest match by millis comes back.
     */
    private static final String FIND = "SELECT * FROM dictionary_history WHERE sourceText = ? AND sourceLanguage = ? AND targetLanguage = ? ORDER BY millis DESC LIMIT 1";

    private final RoomDatabase database;

    /**
     * One instance serves both directions, so a kind written through fromKind is read back through
     * toKind of the same mapping.
     */
    private final TranslatorKindConverter converter = new TranslatorKindConverter();

    private final EntityInsertionAdapter<DictionaryHistory> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<DictionaryHistory> deletionAdapter;

    private final EntityDeletionOrUpdateAdapter<DictionaryHistory> updateAdapter;

    public DictionaryHistoryDao_Impl(@NonNull RoomDatabase database) {
        this.database = database;
        // A nonzero id goes in unchanged, so OR REPLACE overwrites any existing row with that id;
        // only id 0 yields a new record.
        this.insertionAdapter = new EntityInsertionAdapter<DictionaryHistory>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                // nullif(?, 0) lets SQLite assign the id of a new record (id 0).
                return "INSERT OR REPLACE INTO `dictionary_history` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,nullif(?, 0),?)";
            }

            @Override
            protected void bind(@NonNull SupportSQLiteStatement statement, @NonNull DictionaryHistory entity) {
                bindHistory(statement, entity);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<DictionaryHistory>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                return "DELETE FROM `dictionary_history` WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull SupportSQLiteStatement statement, @NonNull DictionaryHistory entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<DictionaryHistory>(database) {
            @Override
            @NonNull
            protected String createQuery() {
                // id is set to its own value, so the key never changes; OR ABORT stops this
                // statement on a constraint conflict instead of replacing rows.
                return "UPDATE OR ABORT `dictionary_history` SET `sourceText` = ?,`targetText` = ?,`sourceLanguage` = ?,`targetLanguage` = ?,`millis` = ?,`msgType` = ?,`key` = ?,`id` = ?,`status` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull SupportSQLiteStatement statement, @NonNull DictionaryHistory entity) {
                bindHistory(statement, entity);
                // Placeholder 10 feeds the WHERE clause; an id with no row updates nothing and
                // raises no error.
                statement.bindLong(10, entity.getId());
            }
        };
    }

    // Indexes 1 to 9 follow COLUMNS
    private void bindHistory(SupportSQLiteStatement statement, DictionaryHistory entity) {
        statement.bindString(1, entity.getSourceText());
        // targetText is the only column bound with a null check, so a record without a translation
        // stores NULL there.
        if (entity.getTargetText() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.getTargetText());
        }
        statement.bindString(3, entity.getSourceLanguage());
        statement.bindString(4, entity.getTargetLanguage());
        statement.bindLong(5, entity.getMillis());
        String kind = converter.fromKind(entity.getMsgType());
        // When fromKind gives null the row stores native rather than NULL, so such a record reads
        // back as toKind of native.
        statement.bindString(6, kind == null ? "native" : kind);
        // Like the other strings bound with bindString, key must be non-null.
        statement.bindString(7, entity.getKey());
        statement.bindLong(8, entity.getId());
        statement.bindLong(9, entity.getStatus());
    }

    @Override
    public List<DictionaryHistory> getAll() {
        return query(RoomSQLiteQuery.acquire("SELECT * FROM dictionary_history ORDER BY millis DESC", 0));
    }

    @Override
    public long insert(DictionaryHistory history) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Returns the row id SQLite reports for this write; the transaction commits only if
            // this call returns.
            long id = insertionAdapter.insertAndReturnId(history);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insertHistory(DictionaryHistory history) {
        return insert(history);
    }

    @Override
    public void update(DictionaryHistory history) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // handle binds the entity through bindHistory plus the WHERE id and runs the UPDATE.
            updateAdapter.handle(history);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(DictionaryHistory history) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            deletionAdapter.handle(history);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteById(long id) {
        database.assertNotSuspendingTransaction();
        // Compiled for each call and closed in finally after the transaction ends; binding happens
        // before the transaction opens.
        SupportSQLiteStatement statement = database.compileStatement("DELETE FROM dictionary_history WHERE id = ?");
        statement.bindLong(1, id);
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            try {
                statement.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public DictionaryHistory getById(long id) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM dictionary_history WHERE id = ?", 1);
        statement.bindLong(1, id);
        List<DictionaryHistory> list = query(statement);
        // First match, or null when no record has this id.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public DictionaryHistory findHistory(String sourceText, String sourceLanguage, String targetLanguage) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(FIND, 3);
        statement.bindString(1, sourceText);
        statement.bindString(2, sourceLanguage);
        statement.bindString(3, targetLanguage);
        // LIMIT 1 leaves at most one element, so an empty list means no history for this text and
        // language pair.
        List<DictionaryHistory> list = query(statement);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public DictionaryHistory queryHistory(String sourceText, String sourceLanguage, String targetLanguage) {
        // Alias kept in step with findHistory by delegation.
        return findHistory(sourceText, sourceLanguage, targetLanguage);
    }

    private List<DictionaryHistory> query(RoomSQLiteQuery statement) {
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            // Indexes come from column names, so the SELECT * column order does not matter; a
            // missing column throws before any row is read.
            int sourceText = CursorUtil.getColumnIndexOrThrow(cursor, "sourceText");
            int targetText = CursorUtil.getColumnIndexOrThrow(cursor, "targetText");
            int sourceLanguage = CursorUtil.getColumnIndexOrThrow(cursor, "sourceLanguage");
            int targetLanguage = CursorUtil.getColumnIndexOrThrow(cursor, "targetLanguage");
            int millis = CursorUtil.getColumnIndexOrThrow(cursor, "millis");
            int msgType = CursorUtil.getColumnIndexOrThrow(cursor, "msgType");
            int key = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int status = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            List<DictionaryHistory> result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Only targetText and msgType are checked for NULL before reading; a NULL msgType
                // reaches converter.toKind as null.
                result.add(new DictionaryHistory(
                        cursor.getString(sourceText),
                        cursor.isNull(targetText) ? null : cursor.getString(targetText),
                        cursor.getString(sourceLanguage),
                        cursor.getString(targetLanguage),
                        cursor.getLong(millis),
                        converter.toKind(cursor.isNull(msgType) ? null : cursor.getString(msgType)),
                        cursor.getString(key),
                        cursor.getLong(id),
                        cursor.getInt(status)));
            }
            // Empty, never null, when nothing matches; the single-row lookups rely on that.
            return result;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
