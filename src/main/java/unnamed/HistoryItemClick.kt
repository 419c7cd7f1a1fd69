/*
 * Opens a stored translation's result page by its id. The analytics event is logged on every
 * click, before the status check, so entries whose status is not 2 are still counted but open
 * nothing.
 */
package unnamed

import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory

class HistoryItemClick(
    private val state: AppState,
    private val history: DictionaryHistory
) : Function0<Unit> {
    override fun invoke() = onHistoryClick()

    fun onHistoryClick() {
        Analytics.logEvent(state.activity, "MA_translate_history_click")
        if (history.status == 2) {
            DictionaryTranslateResultActivity.launchByResultId(
                state.activity,
                history.id
            )
        }
    }
}
