/*
 * Shares the translated text, or an empty string when any part is null, then calls
 * onExpandedChange(false) to report the menu closed.
 */
package unnamed

import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class ShareDataAction(
    private val state: AppState,
    private val data: DictionaryData?,
    private val onExpandedChange: (Boolean) -> Unit
) : Function0<Unit> {
    override fun invoke() = shareTranslation()

    fun shareTranslation() {
        ShareHelper.shareText(state.activity, data?.data?.translated ?: "")
        onExpandedChange(false)
    }
}
