/*
 * Card speak handler: logs the click, asks the view model to speak the translation in the entry's
 * target language, then passes false to setMenuExpanded.
 */
package unnamed

import androidx.compose.runtime.MutableState
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class SpeakCardAction(
    private val data: DictionaryData?,
    private val viewModel: DictionaryViewModel,
    private val state: AppState,
    private val history: DictionaryHistory,
    private val inputState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() = speakCard()

    fun speakCard() {
        Logger.log(
            "cjslog",
            "speak clicked:" + (data?.data?.translated)
        )
        // A null translation skips speech, but the menu flag is still set, and the log line above
        // then reads null.
        data?.data?.translated?.let { text ->
            viewModel.speakText(state.activity, text, history.targetLanguage)
        }
        setMenuExpanded(inputState, false)
    }
}
