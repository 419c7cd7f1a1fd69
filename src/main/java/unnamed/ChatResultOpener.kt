/*
 * Opens the result page for a history entry. GPT entries parse the stored chat reply and open the
 * result activity with that text. Other entries go through HistoryItemClick, which opens the page
 * by id. Both openers implement Function0<Unit>, so each is built and invoked in one step.
 */
package unnamed

import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity
import com.lorrovia.translate.ui.dictionary.chat.ChatComplete
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.google.gson.Gson

class ChatResultOpener(
    private val history: DictionaryHistory,
    private val state: AppState
) : Function0<Unit> {
    override fun invoke() = openResult()

    fun openResult() {
        // Entries whose status is not 2 open nothing.
        if (history.status == 2) {
            val chatComplete = Gson().fromJson(
                history.targetText,
                ChatComplete::class.java
            )
            val intent = DictionaryTranslateResultActivity.createIntent(
                state.activity,
                history.sourceText,
                chatComplete.choices.firstOrNull()?.message?.content,
                history.sourceLanguage,
                history.targetLanguage
            )
            state.activity.startActivity(intent)
        }
    }
}

/**
 * Opens a chat card's result page: a GPT reply with its text, any other result by its id.
 */
fun openResult(appState: AppState, history: DictionaryHistory) {
    if (history.msgType == TranslatorKind.Gpt) {
        ChatResultOpener(history, appState)()
    } else {
        HistoryItemClick(appState, history)()
    }
}
