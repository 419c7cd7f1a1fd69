/*
 * Stores and reads string values by key in the `entity` table through Room. insertValue writes one
 * row inside its own transaction, using the adapter's INSERT OR REPLACE statement bound from the
 * entity's key and value. queryValue runs a one-argument SELECT and returns the first column of
 * the first row, or null. Both calls block the calling thread.
 */
package unnamed;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorrovia.translate.EntityDao;
import com.lorrovia.translate.EntityTable;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the `entity` key-value table of KVDatabase.
 */
public final class EntityDaoImpl extends EntityDao {
    private final RoomDatabase database;

    /**
     * Created once in the constructor and reused; it compiles the insert statement and binds each
     * entity into it.
     */
    private final EntityInsertionAdapter<EntityTable> insertionAdapter;

    public EntityDaoImpl(@NonNull final RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<EntityTable>(database) {
            @Override
            @NonNull
            public String createQuery() {
                // REPLACE: a second value for a key overwrites the first.
                return "INSERT OR REPLACE INTO `entity` (`key`,`value`) VALUES (?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final EntityTable entity) {
                // Positions 1 and 2 match the column order `key`,`value` in createQuery.
                statement.bindString(1, entity.getKey());
                statement.bindString(2, entity.getValue());
            }
        };
    }

    @Override
    public void insertValue(final EntityTable entityTable) {
        // Throws when called from inside a suspending transaction's coroutine context, where this
        // blocking call must not run.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(entityTable);
            // Marks the commit. If insert throws, this line is skipped, endTransaction rolls the
            // row back, and the exception propagates.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public String queryValue(final String key) {
        // Takes a pooled query object sized for one argument; release in the finally block returns
        // it to the pool.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT value FROM entity WHERE `key`=?", 1);
        query.bindString(1, key);
        database.assertNotSuspendingTransaction();
        // maybeCopy is false, so the cursor is read directly; null means no cancellation signal.
        final Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            // Both a missing key and a stored SQL NULL give null; only the first row is ever read.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Empty because both columns are plain strings that need no type converters.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
