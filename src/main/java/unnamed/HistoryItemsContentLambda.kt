/*
 * Renders one row of the history list, choosing a composable by the record's message type. GPT,
 * dictionary, text, speech and web rows share one full-width, padded, rounded-clip modifier. Their
 * delete callbacks remove the record by id through the dictionary view model. GPT rows can resend
 * their message through the chat translation path. They show a regenerate control only when they
 * hold the latest GPT message.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory

class HistoryItemsContentLambda(
    private val historyList: List<DictionaryHistory>,
    private val messages: List<DictionaryHistory>,
    private val appState: AppState,
    private val onItemAction: (Boolean) -> Unit,
    private val translatorState: State<PlanTier?>,
    private val dictionaryViewModel: DictionaryViewModel,
    private val translationViewModel: ChatViewModel,
    private val listState: LazyListState
) {
    @Composable
    fun itemContent(itemScope: LazyItemScope, index: Int) {
        val history = historyList[index]
        // Searches messages, not historyList, for the last GPT entry; if messages has none, no row
        // shows regenerate.
        val lastGpt = messages.lastOrNull { it.msgType == TranslatorKind.Gpt }
        // Example: if the last GPT message has id 7, only the row whose record id is 7 gets true.
        val showRegenerate = lastGpt != null && lastGpt.id == history.id
        val modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
        // Only the first row passes true, and only dictionary, text and speech rows use it.
        val shouldPing = index == 0
        // Types not matched below fall to else and render nothing, leaving an empty item.
        when (history.msgType) {
            TranslatorKind.Gpt -> {
                // Resending forwards the message along with this record's type, the literal true
                // and this record's id.
                ChatMessage(
                    appState, modifier, history,
                    { dictionaryViewModel.deleteHistory(history.id) },
                    { msg ->
                        ChatScreenComponents.forwardTranslateRequest(
                            translationViewModel,
                            dictionaryViewModel,
                            appState,
                            listState,
                            appState.context,
                            msg,
                            history.msgType,
                            true,
                            history.id
                        )
                    },
                    showRegenerate,
                    onItemAction,
                    remember(translatorState) { { ChatScreenComponents.readTranslatorState(translatorState) } }
                )
            }

            TranslatorKind.Dictionary, TranslatorKind.Text, TranslatorKind.Speech -> {
                DictionaryPreview(
                    modifier, history, appState, dictionaryViewModel,
                    { dictionaryViewModel.deleteHistory(history.id) }, shouldPing
                )
            }

            // Native rows get neither the shared modifier nor a delete callback.
            TranslatorKind.Native -> NativePreview(history)
            TranslatorKind.Web -> {
                WebTranslate(
                    modifier,
                    history,
                    dictionaryViewModel,
                    appState
                ) { dictionaryViewModel.deleteHistory(history.id) }
            }

            else -> Unit
        }
    }
}
