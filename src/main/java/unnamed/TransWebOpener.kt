/*
 * Opens the web translation screen only for an entry whose status is 2. It passes the source text
 * as the page URL, the target language as the code to translate into, and an empty logSource.
 */
package unnamed

import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.webview.trans.TransWebActivity

class TransWebOpener(
    private val history: DictionaryHistory,
    private val state: AppState
) : Function0<Unit> {
    override fun invoke() = openTransWeb()

    fun openTransWeb() {
        if (history.status == 2) {
            TransWebActivity.launchFromActivity(
                activity = state.activity,
                url = history.sourceText,
                toLangCode = history.targetLanguage,
                logSource = ""
            )
        }
    }
}
