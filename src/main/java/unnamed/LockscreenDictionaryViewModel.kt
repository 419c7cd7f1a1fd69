/*
 * Backs a lock-screen dictionary picker. Options are built on the IO dispatcher from stored state
 * and published through a LiveData. A click checks one option, saves its key and republishes the
 * list. Clicks do nothing until requestOptionsLoad has filled the list.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.lockscreen.getDictionaryName
import com.lorrovia.translate.lockscreen.isCovered
import com.lorrovia.translate.lockscreen.isDictionaryReady
import com.lorrovia.translate.lockscreen.saveDictionaryName
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LockscreenDictionaryViewModel : ViewModel() {
  /**
   * Only this class writes the holder, and onOptionClicked changes the list it holds in place.
   */
  private val optionsSource = MutableLiveData<List<DictionaryOption>>()
  val liveOptions: LiveData<List<DictionaryOption>> = optionsSource

  /**
   * Runs the beginner dictionary's readiness check on the IO dispatcher and suspends until it
   * returns.
   */
  suspend fun isBeginnerSetupDone(context: Context): Boolean {
    return withContext(DispatcherProvider.io()) {
      isDictionaryReady(context, DictionaryType.BEGINNER.key)
    }
  }

  fun requestOptionsLoad(context: Context) {
    viewModelScope.launch(DispatcherProvider.io()) {
      // Load options
      loadOptions(context)
    }
  }

  private suspend fun loadOptions(context: Context) {
    val data: MutableList<DictionaryOption> = ArrayList<DictionaryOption>()
    // The covered flag and saved name are read once and applied to every option built below.
    val covered: Boolean = isCovered(context)
    val level = context.getDictionaryName()

    Logger3.log(
      "SkyLockScreen",
      "init, name:$level",
    )

    // When the beginner dictionary is ready, eight options appear in a fixed order, each checked
    // when its key equals the saved name; if nothing matches, none is checked.
    if (isBeginnerSetupDone(context)) {
      data.add(DictionaryOption(R.string.dictionary_default, DictionaryType.DEFAULT, covered, DictionaryType.DEFAULT.key == level))
      data.add(
        DictionaryOption(
          R.string.dictionary_ielts_core,
          DictionaryType.IELTS_CORE,
          covered,
          DictionaryType.IELTS_CORE.key == level,
        ),
      )
      data.add(
        DictionaryOption(
          R.string.dictionary_toefl_core,
          DictionaryType.TOEFL_CORE,
          covered,
          DictionaryType.TOEFL_CORE.key == level,
        ),
      )
      data.add(DictionaryOption(R.string.dictionary_beginner, DictionaryType.BEGINNER, covered, DictionaryType.BEGINNER.key == level))
      data.add(
        DictionaryOption(
          R.string.dictionary_elementary,
          DictionaryType.ELEMENTARY,
          covered,
          DictionaryType.ELEMENTARY.key == level,
        ),
      )
      data.add(DictionaryOption(R.string.dictionary_advanced, DictionaryType.ADVANCED, covered, DictionaryType.ADVANCED.key == level))
      data.add(DictionaryOption(R.string.dictionary_ielts_all, DictionaryType.IELTS_ALL, covered, DictionaryType.IELTS_ALL.key == level))
      data.add(DictionaryOption(R.string.dictionary_toefl_all, DictionaryType.TOEFL_ALL, covered, DictionaryType.TOEFL_ALL.key == level))
    } else {
      // Otherwise only the default option is offered, and it is checked whatever name is saved.
      data.add(DictionaryOption(R.string.dictionary_default, DictionaryType.DEFAULT, covered, true))
    }
    LiveDataUtils.update(optionsSource, data)
  }

  fun onOptionClicked(
    context: Context?,
    itemData: DictionaryOption,
    position: Int,
  ) {
    Logger3.log(
      "SkyLockScreen",
      "click, name:${itemData.dictionary.key}, position:$position, isChecked:${itemData.isChecked}",
    )
    // A tap on the option that is already checked is ignored, so nothing is saved again.
    if (itemData.isChecked) {
      return
    }
    viewModelScope.launch {
      val selectedList: List<DictionaryOption>? = optionsSource.value
      if (selectedList == null)
        return@launch
      for (option in selectedList) {
       if (option.dictionary == itemData.dictionary && itemData.isChecked) {
         return@launch
       }
       // Each option is checked only if its dictionary matches the tapped one, so tapping one of
       // eight clears the other seven.
       option.isChecked = option.dictionary == itemData.dictionary
       if (option.isChecked) {
         if (context != null) {
           // A child job, so the loop does not suspend and a second tap can't interleave with it.
           launch { context.saveDictionaryName(option.dictionary.key) }
         }
         Logger3.log("SkyLockScreen", "save, name:${option.dictionary.key}")
       }
      }
      // The same list instance, now changed, is handed back to the holder.
      LiveDataUtils.update(optionsSource, selectedList)
    }
  }
}
