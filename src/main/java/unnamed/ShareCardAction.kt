/*
 * Shares the translated text through ShareHelper, or an empty string when any link of data is
 * null, then passes false to setMenuExpanded for the shared flag.
 */
package unnamed

import androidx.compose.runtime.MutableState
import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class ShareCardAction(
    private val state: AppState,
    private val data: DictionaryData?,
    private val inputState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() = shareCard()

    fun shareCard() {
        ShareHelper.shareText(state.activity, data?.data?.translated ?: "")
        setMenuExpanded(inputState, false)
    }
}
