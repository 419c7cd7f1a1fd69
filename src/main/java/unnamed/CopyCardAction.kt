/*
 * Card copy handler: copies the translated text, or an empty string when data, its inner data or
 * the translation is null, then passes false to setMenuExpanded for the shared flag.
 */
package unnamed

import androidx.compose.runtime.MutableState
import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class CopyCardAction(
    private val state: AppState,
    private val data: DictionaryData?,
    private val inputState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() = copyCard()

    fun copyCard() {
        state.activity.copyTextToClipboard(
            text = data?.data?.translated ?: ""
        )
        setMenuExpanded(inputState, false)
    }
}
