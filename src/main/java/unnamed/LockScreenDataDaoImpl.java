/*
 * Implements LockScreenDataDao on Room for lock_screen_data_table, turning LockScreenDataTable
 * objects into SQL rows and back. The constructor builds three statement adapters, for INSERT,
 * UPDATE and DELETE, each binding an entity's fields to positional parameters. The write methods
 * run one adapter over a whole list inside a single transaction. The read methods acquire a pooled
 * query, bind its arguments at once, then run the cursor work through CoroutinesRoom and release
 * the cursor and query afterwards. One shared DateConverter stores readDate as a number on write
 * and turns it back into a date on read.
 */
package unnamed;

import android.database.Cursor;
import android.database.SQLException;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorrovia.translate.lockscreen.room.LockScreenDataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LockScreenDataDaoImpl implements LockScreenDataDao {
    /**
     * Database that every adapter and query runs against; each write method opens and ends its
     * transactions on it.
     */
    private final RoomDatabase database;

    /**
     * Holds the INSERT statement used by insertAll.
     */
    private final EntityInsertionAdapter<LockScreenDataTable> insertionAdapter;

    /**
     * Shared by both write binders, which store readDate through dateToTimestamp, and by
     * findByDictionaryAndStatus, which turns the stored number back with timestampToDate; both
     * directions must agree for a row to survive a save and load unchanged.
     */
    private final DateConverter dateConverter = new DateConverter();

    /**
     * Holds the UPDATE statement; updateAll is its only caller.
     */
    private final EntityDeletionOrUpdateAdapter<LockScreenDataTable> deletionOrUpdateAdapter;

    /**
     * Holds the DELETE-by-_id statement used by deleteItems.
     */
    private final EntityDeletionOrUpdateAdapter<LockScreenDataTable> deletionAdapter;

    public LockScreenDataDaoImpl(@NonNull final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<LockScreenDataTable>(database) {
            @Override
            @NonNull
            public String createQuery() {
                // nullif(?, 0) turns a bound _id of 0 into NULL, so an entity whose id is still 0
                // is not inserted with a literal 0 key; OR ABORT makes any constraint conflict
                // fail the statement with an exception instead of overwriting a row.
                return "INSERT OR ABORT INTO `lock_screen_data_table` (`_id`,`dictionaryName`,`word`,`def`,`pos`,`pron`,`isFavorite`,`isRead`,`readDate`,`readDateString`,`isShown`,`translation`,`sourceLanguage`,`targetLanguage`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final LockScreenDataTable entity) {
                // Parameter numbers follow the column list in the SQL exactly, 1 for _id through
                // 14 for targetLanguage; adding or reordering a column means changing the SQL and
                // these indexes together.
                statement.bindLong(1, entity.get_id());
                // Each nullable text field is bound as SQL NULL when absent rather than being
                // passed to bindString.
                if (entity.getDictionaryName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getDictionaryName());
                }
                if (entity.getWord() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getWord());
                }
                if (entity.getDef() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getDef());
                }
                if (entity.getPos() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getPos());
                }
                if (entity.getPron() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getPron());
                }
                final int tmp;
                // Booleans are stored as integers, 1 for true and 0 for false; the reader treats
                // any nonzero value as true.
                tmp = entity.isFavorite() ? 1 : 0;
                statement.bindLong(7, tmp);
                final int tmp_1;
                tmp_1 = entity.isRead() ? 1 : 0;
                statement.bindLong(8, tmp_1);
                final Long tmp_2;
                // readDate goes through the shared converter, and a null timestamp is stored as
                // NULL in column 9.
                tmp_2 = dateConverter.dateToTimestamp(entity.getReadDate());
                if (tmp_2 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, tmp_2);
                }
                if (entity.getReadDateString() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getReadDateString());
                }
                final int tmp_3;
                tmp_3 = entity.isShown() ? 1 : 0;
                statement.bindLong(11, tmp_3);
                if (entity.getTranslation() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getTranslation());
                }
                if (entity.getSourceLanguage() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getSourceLanguage());
                }
                if (entity.getTargetLanguage() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getTargetLanguage());
                }
            }
        };
        this.deletionOrUpdateAdapter = new EntityDeletionOrUpdateAdapter<LockScreenDataTable>(database) {
            @Override
            @NonNull
            public String createQuery() {
                // OR REPLACE means a constraint conflict caused by the new values removes the
                // conflicting row instead of failing. _id is set from the same value the WHERE
                // clause matches on, so the key itself never changes.
                return "UPDATE OR REPLACE `lock_screen_data_table` SET `_id` = ?,`dictionaryName` = ?,`word` = ?,`def` = ?,`pos` = ?,`pron` = ?,`isFavorite` = ?,`isRead` = ?,`readDate` = ?,`readDateString` = ?,`isShown` = ?,`translation` = ?,`sourceLanguage` = ?,`targetLanguage` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final LockScreenDataTable entity) {
                // Parameters 1 to 14 are bound exactly as in the insert adapter; keep the two in
                // step whenever a column changes.
                statement.bindLong(1, entity.get_id());
                if (entity.getDictionaryName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getDictionaryName());
                }
                if (entity.getWord() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getWord());
                }
                if (entity.getDef() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getDef());
                }
                if (entity.getPos() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getPos());
                }
                if (entity.getPron() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getPron());
                }
                final int tmp;
                tmp = entity.isFavorite() ? 1 : 0;
                statement.bindLong(7, tmp);
                final int tmp_1;
                tmp_1 = entity.isRead() ? 1 : 0;
                statement.bindLong(8, tmp_1);
                final Long tmp_2;
                tmp_2 = dateConverter.dateToTimestamp(entity.getReadDate());
                if (tmp_2 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, tmp_2);
                }
                if (entity.getReadDateString() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getReadDateString());
                }
                final int tmp_3;
                tmp_3 = entity.isShown() ? 1 : 0;
                statement.bindLong(11, tmp_3);
                if (entity.getTranslation() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getTranslation());
                }
                if (entity.getSourceLanguage() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getSourceLanguage());
                }
                if (entity.getTargetLanguage() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getTargetLanguage());
                }
                // Parameter 15 feeds the WHERE clause and picks the row whose _id matches the
                // entity; if no row has that id, nothing is updated and no row is inserted.
                statement.bindLong(15, entity.get_id());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<LockScreenDataTable>(database) {
            @Override
            @NonNull
            public String createQuery() {
                // Only the key takes part in deletion; every other field of the entity is ignored.
                return "DELETE FROM `lock_screen_data_table` WHERE `_id` = ?";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final LockScreenDataTable entity) {
                statement.bindLong(1, entity.get_id());
            }
        };
    }

    @Override
    public Object insertAll(final List data,
            final Continuation continuation) {
        // The true flag asks Room to run this work as a transaction; the call suspends the caller
        // until the callable finishes and resumes it with Unit.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            @Nullable
            public Unit call() throws SQLException {
                // All elements go in under one transaction. If, say, the third of five entities
                // conflicts, OR ABORT throws, setTransactionSuccessful is skipped, and
                // endTransaction rolls back the first two as well.
                database.beginTransaction();
                try {
                    // The list is raw, so each element is expected to be a LockScreenDataTable for
                    // the adapter's bind to accept it.
                    insertionAdapter.insert(data);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // endTransaction runs on both success and failure; without it the transaction
                    // would stay open on the connection.
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteItems(final List data,
            final Continuation continuation) {
        // Rows are matched by _id, all in one transaction like insertAll.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            @Nullable
            public Unit call() throws SQLException {
                database.beginTransaction();
                try {
                    // The count of deleted rows that handleMultiple returns is discarded, and an
                    // entity whose _id is absent simply deletes nothing.
                    deletionAdapter.handleMultiple(data);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateAll(final List data,
            final Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            @Nullable
            public Unit call() throws SQLException {
                database.beginTransaction();
                try {
                    // Each entity updates at most the one row with its _id, and the affected-row
                    // count is discarded, so callers are not told when an entity matched nothing.
                    // A failure on any element rolls back the earlier updates in the batch.
                    deletionOrUpdateAdapter.handleMultiple(data);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object countRead(final Continuation continuation) {
        // COUNT(isRead) counts only non-NULL isRead values, and the WHERE clause already requires
        // isRead=1, so the result is the number of rows marked read.
        final String _sql = "SELECT COUNT(isRead) FROM lock_screen_data_table WHERE isRead=1";
        // Takes no bound arguments; the pooled query object must be released after use, which the
        // finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The signal lets a cancelled coroutine cancel the query while it is running.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false: this single read runs without a transaction.
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() throws SQLException {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    // An aggregate without GROUP BY returns one row even for an empty table, which
                    // yields 0; the else branch only covers a cursor with no rows.
                    if (_cursor.moveToFirst()) {
                        final int _tmp;
                        _tmp = _cursor.getInt(0);
                        _result = _tmp;
                    } else {
                        _result = 0;
                    }
                    return _result;
                } finally {
                    // Closing the cursor and then releasing the statement returns both resources
                    // whether the read succeeded or threw.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object countReadOnDate(final String readDateString,
            final Continuation continuation) {
        // Same count as countRead, but limited to rows whose stored readDateString equals the
        // argument exactly; with three read rows, two of them carrying the given string, the
        // result is 2.
        final String _sql = "SELECT COUNT(isRead) FROM lock_screen_data_table WHERE isRead=1 AND readDateString=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null argument binds NULL, and readDateString=NULL is never true in SQL, so a null date
        // always yields 0, even for rows whose string is NULL.
        if (readDateString == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, readDateString);
        }
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() throws SQLException {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        final int _tmp;
                        _tmp = _cursor.getInt(0);
                        _result = _tmp;
                    } else {
                        _result = 0;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object findByDictionaryAndStatus(final String dictionaryName, final boolean isShown,
            final boolean isRead, final long maxResult,
            final Continuation continuation) {
        // Rows come back in ascending _id order, at most maxResult of them; SQLite treats a
        // negative LIMIT as no limit, so -1 returns every match.
        final String _sql = "SELECT * FROM lock_screen_data_table WHERE dictionaryName=? AND isShown=? AND isRead=? ORDER BY _id ASC LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        // Parameters are bound in the order they appear in the SQL: dictionaryName, isShown,
        // isRead, then the limit.
        int _argIndex = 1;
        // A null dictionaryName binds NULL, and dictionaryName=NULL matches nothing, so the result
        // is then an empty list.
        if (dictionaryName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, dictionaryName);
        }
        _argIndex = 2;
        final int _tmp;
        // The flags are compared against stored integers, so true must become 1 and false 0 to
        // match what the write adapters store.
        _tmp = isShown ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        _argIndex = 3;
        final int _tmp_1;
        _tmp_1 = isRead ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_1);
        _argIndex = 4;
        _statement.bindLong(_argIndex, maxResult);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<LockScreenDataTable>>() {
            @Override
            @NonNull
            public List<LockScreenDataTable> call() throws SQLException {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before the loop, so the reads
                    // do not depend on the column order SELECT * returns; a missing column throws
                    // here and no rows are returned.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
                    final int _cursorIndexOfDictionaryName = CursorUtil.getColumnIndexOrThrow(_cursor, "dictionaryName");
                    final int _cursorIndexOfWord = CursorUtil.getColumnIndexOrThrow(_cursor, "word");
                    final int _cursorIndexOfDef = CursorUtil.getColumnIndexOrThrow(_cursor, "def");
                    final int _cursorIndexOfPos = CursorUtil.getColumnIndexOrThrow(_cursor, "pos");
                    final int _cursorIndexOfPron = CursorUtil.getColumnIndexOrThrow(_cursor, "pron");
                    final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
                    final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                    final int _cursorIndexOfReadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "readDate");
                    final int _cursorIndexOfReadDateString = CursorUtil.getColumnIndexOrThrow(_cursor, "readDateString");
                    final int _cursorIndexOfIsShown = CursorUtil.getColumnIndexOrThrow(_cursor, "isShown");
                    final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
                    final int _cursorIndexOfSourceLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceLanguage");
                    final int _cursorIndexOfTargetLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLanguage");
                    // The list is presized from the row count; with no matches the loop never runs
                    // and an empty list is returned.
                    final List<LockScreenDataTable> _result = new ArrayList<LockScreenDataTable>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final LockScreenDataTable _item;
                        final long _tmp;
                        // _id is read as a primitive long with no null check, unlike the text
                        // columns.
                        _tmp = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpDictionaryName;
                        // Each text column yields null for SQL NULL instead of calling getString
                        // on it.
                        if (_cursor.isNull(_cursorIndexOfDictionaryName)) {
                            _tmpDictionaryName = null;
                        } else {
                            _tmpDictionaryName = _cursor.getString(_cursorIndexOfDictionaryName);
                        }
                        final String _tmpWord;
                        if (_cursor.isNull(_cursorIndexOfWord)) {
                            _tmpWord = null;
                        } else {
                            _tmpWord = _cursor.getString(_cursorIndexOfWord);
                        }
                        final String _tmpDef;
                        if (_cursor.isNull(_cursorIndexOfDef)) {
                            _tmpDef = null;
                        } else {
                            _tmpDef = _cursor.getString(_cursorIndexOfDef);
                        }
                        final String _tmpPos;
                        if (_cursor.isNull(_cursorIndexOfPos)) {
                            _tmpPos = null;
                        } else {
                            _tmpPos = _cursor.getString(_cursorIndexOfPos);
                        }
                        final String _tmpPron;
                        if (_cursor.isNull(_cursorIndexOfPron)) {
                            _tmpPron = null;
                        } else {
                            _tmpPron = _cursor.getString(_cursorIndexOfPron);
                        }
                        final boolean _tmpIsFavorite;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsFavorite);
                        // Any nonzero stored value reads as true: 1 or 2 both give true, and only
                        // 0 gives false.
                        _tmpIsFavorite = _tmp_1 != 0;
                        final boolean _tmpIsRead;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
                        _tmpIsRead = _tmp_2 != 0;
                        final java.util.Date _tmpReadDate;
                        final Long _tmp_3;
                        // A NULL readDate stays a null Long and is still passed to
                        // timestampToDate, which decides the resulting Date.
                        if (_cursor.isNull(_cursorIndexOfReadDate)) {
                            _tmp_3 = null;
                        } else {
                            _tmp_3 = _cursor.getLong(_cursorIndexOfReadDate);
                        }
                        _tmpReadDate = dateConverter.timestampToDate(_tmp_3);
                        final String _tmpReadDateString;
                        if (_cursor.isNull(_cursorIndexOfReadDateString)) {
                            _tmpReadDateString = null;
                        } else {
                            _tmpReadDateString = _cursor.getString(_cursorIndexOfReadDateString);
                        }
                        final boolean _tmpIsShown;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfIsShown);
                        _tmpIsShown = _tmp_4 != 0;
                        final String _tmpTranslation;
                        if (_cursor.isNull(_cursorIndexOfTranslation)) {
                            _tmpTranslation = null;
                        } else {
                            _tmpTranslation = _cursor.getString(_cursorIndexOfTranslation);
                        }
                        final String _tmpSourceLanguage;
                        if (_cursor.isNull(_cursorIndexOfSourceLanguage)) {
                            _tmpSourceLanguage = null;
                        } else {
                            _tmpSourceLanguage = _cursor.getString(_cursorIndexOfSourceLanguage);
                        }
                        final String _tmpTargetLanguage;
                        if (_cursor.isNull(_cursorIndexOfTargetLanguage)) {
                            _tmpTargetLanguage = null;
                        } else {
                            _tmpTargetLanguage = _cursor.getString(_cursorIndexOfTargetLanguage);
                        }
                        // Constructor arguments follow the table's column order, 14 values from
                        // _id to targetLanguage.
                        _item = new LockScreenDataTable(_tmp, _tmpDictionaryName, _tmpWord, _tmpDef, _tmpPos, _tmpPron, _tmpIsFavorite, _tmpIsRead, _tmpReadDate, _tmpReadDateString, _tmpIsShown, _tmpTranslation, _tmpSourceLanguage, _tmpTargetLanguage);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
