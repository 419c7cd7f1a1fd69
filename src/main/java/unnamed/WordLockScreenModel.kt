package unnamed

import com.lorrovia.translate.lockscreen.room.LockScreenDataTable

/**
 * A word card: the stored word, whether its translation is shown, and its background image.
 */
data class WordLockScreenModel(
    val table: LockScreenDataTable,
    val isParaphrased: Boolean,
    val imageUri: String
) : LockScreenModel {
    fun data(): LockScreenDataTable = table
}
