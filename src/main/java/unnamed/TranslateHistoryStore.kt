package unnamed

import com.blankj.utilcode.util.Utils
import com.lorrovia.dictionary.room.HiDatabase
import io.reactivex.rxjava3.core.Single

/**
 * Saved translation records (dictionary_history) read by the overlay cards.
 */
object TranslateHistoryStore {
    // The newest record of this text and language pair; an empty array when there is none.
    fun find(text: String, sourceLanguage: String, targetLanguage: String): Single<Array<Any>> =
        Single.fromCallable {
            val dao = HiDatabase.getDatabase(Utils.getApp()).historyDao()
            listOfNotNull<Any>(dao.findHistory(text, sourceLanguage, targetLanguage)).toTypedArray()
        }
}
