/*
 * Copies the translated text, or an empty string if any link of the chain is null, then reports
 * the menu closed by calling onExpandedChange(false).
 */
package unnamed

import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class CopyDataAction(
    private val state: AppState,
    private val data: DictionaryData?,
    private val onExpandedChange: (Boolean) -> Unit
) : Function0<Unit> {
    override fun invoke() = copyTranslation()

    fun copyTranslation() {
        state.activity.copyTextToClipboard(
            text = data?.data?.translated ?: ""
        )
        onExpandedChange(false)
    }
}
