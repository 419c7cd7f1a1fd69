package unnamed

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorrovia.dictionary.room.HiDatabase
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Favourites page: the list of favourites from HiDatabase, and the history record of a tapped
 * favourite (which opens the result page).
 */
class FavoritesViewModel(application: Application) : AndroidViewModel(application) {
    private val favorites = MutableLiveData<List<DictionaryCollect>?>()
    private val historyClicks = MutableLiveData<DictionaryHistory?>()
    private var loaded = false

    fun getFavorites(): LiveData<List<DictionaryCollect>?> = favorites

    fun getHistoryClicks(): LiveData<DictionaryHistory?> = historyClicks

    /**
     * Reads the favourites once; reload = true reads them again even if already loaded.
     */
    fun load(context: Context, reload: Boolean) {
        if (loaded && !reload) return
        loaded = true
        viewModelScope.launch(Dispatchers.IO) {
            favorites.postValue(HiDatabase.getDatabase(context).collectDao().getAll())
        }
    }

    fun refresh(context: Context) = load(context, true)

    /**
     * A favourite's id is its history id; a favourite saved without one is matched by text and
     * languages. Nothing is posted when no history record is found.
     */
    fun onItemClick(context: Context, collect: DictionaryCollect) {
        viewModelScope.launch(Dispatchers.IO) {
            val dao = HiDatabase.getDatabase(context).historyDao()
            val history = dao.getById(collect.id)
                ?: dao.findHistory(collect.sourceText, collect.sourceLanguage, collect.targetLanguage)
                ?: return@launch
            historyClicks.postValue(history)
        }
    }
}
