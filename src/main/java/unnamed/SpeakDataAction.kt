/*
 * Speaks the translated text in the history entry's target language through the view model, then
 * reports the menu closed through onExpandedChange(false).
 */
package unnamed

import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class SpeakDataAction(
    private val data: DictionaryData?,
    private val history: DictionaryHistory,
    private val viewModel: DictionaryViewModel,
    private val state: AppState,
    private val onExpandedChange: (Boolean) -> Unit
) : Function0<Unit> {
    override fun invoke() = speakTranslation()

    fun speakTranslation() {
        Logger.log(
            "cjslog",
            "speak clicked:" + (data?.data?.translated) + "  " + (history.targetLanguage)
        )
        // When the translation is null nothing is spoken, yet the callback still runs, and the log
        // line shows null for it.
        data?.data?.translated?.let { text ->
            viewModel.speakText(state.activity, text, history.targetLanguage)
        }
        onExpandedChange(false)
    }
}
