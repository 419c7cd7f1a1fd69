/*
 * Returns the id of the history record at index i; an out-of-range index throws.
 */
package unnamed

import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory

class HistoryIdLookupLambda(
    private val historyList: List<DictionaryHistory>
) {
    fun getIdAt(i: Int): Long = historyList[i].id
}
