/*
 * Declares Room's access to lock_screen_data_table. It covers batch insert, update and delete of
 * rows, counts of read words overall or on one date, and a lookup of the next words of a
 * dictionary by shown and read state.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lorrovia.translate.lockscreen.room.LockScreenDataTable

/** The lock screen's word table; LockScreenDataDaoImpl is its Room code. */
@Dao
interface LockScreenDataDao {
    @Insert
    suspend fun insertAll(data: List<LockScreenDataTable>)

    @Update
    suspend fun updateAll(data: List<LockScreenDataTable>)

    @Delete
    suspend fun deleteItems(data: List<LockScreenDataTable>)

    @Query("SELECT COUNT(isRead) FROM lock_screen_data_table WHERE isRead=1")
    suspend fun countRead(): Int

    /**
     * readDateString must match the stored string exactly to be counted.
     */
    @Query("SELECT COUNT(isRead) FROM lock_screen_data_table WHERE isRead=1 AND readDateString=:readDateString")
    suspend fun countReadOnDate(readDateString: String): Int

    /**
     * Oldest rows come first by _id, at most maxResult of them.
     */
    @Query("SELECT * FROM lock_screen_data_table WHERE dictionaryName=:dictionaryName AND isShown=:isShown AND isRead=:isRead ORDER BY _id ASC LIMIT :maxResult")
    suspend fun findByDictionaryAndStatus(
        dictionaryName: String,
        isShown: Boolean,
        isRead: Boolean,
        maxResult: Long
    ): List<LockScreenDataTable>
}
