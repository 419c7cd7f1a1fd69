package unnamed

import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class ShareDataAction(
    private val state: AppState,
    private val data: DictionaryData?,
    private val inputState: dd3
) : Function0<Unit> {
    override fun invoke() = shareTranslation()

    fun shareTranslation() {
        state.activity.shareText(
            text = data?.data?.translated ?: ""
        )
        setMenuExpanded(inputState, false)
    }
}
