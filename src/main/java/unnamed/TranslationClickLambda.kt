package unnamed

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.launch

class TranslationClickLambda(
    private val appState: AppState,
    private val dictionaryViewModel: DictionaryViewModel,
    private val sourceText: String,
    private val listState: LazyListState
) {
    fun onTranslationClick() {
        // Logs the same event name as the example sentence and summary clicks.
        GlobalFloatSwitchController.logEvent(appState.context, "MA_click_example_sentence")
        // Stores a prerecorded sample answer for the chosen example
        dictionaryViewModel.saveHistory(
            sourceText,
            "{\"id\":\"chatcmpl-7gPfnbadI2x8S22LaiPR1OeE92anL\",\"object\":\"chat.completion\",\"created\":1690342819,\"model\":\"gpt-4-0613\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"In Chinese, \\\"How are you\\\" is translated as \\\"你好吗\\\" (Nǐ hǎo ma).\\n\\nIn Japanese, \\\"How are you\\\" is translated as \\\"お元気ですか\\\" (Ogenki desu ka).\"},\"finish_reason\":\"stop\"}],\"usage\":{\"prompt_tokens\":21,\"completion_tokens\":53,\"total_tokens\":74}}"
        )
        // The scroll to the newest item waits for the record to join the list, so the new card shows.
        val size = dictionaryViewModel.historyRecordsState.size
        appState.scope.launch {
            dictionaryViewModel.awaitNewRecord(size)
            listState.scrollToItem(0)
        }
    }
}
