/*
 * Handles a tap on an example-sentence entry: it logs the tap, saves the given source text
 * together with a fixed stored reply as a new history record, then scrolls the history list to its
 * top. The record count is read right after the save and handed to a coroutine on the app scope.
 * The scroll runs only after awaitNewRecord returns for that count.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.launch

class ExampleSentenceClickLambda(
    private val appState: AppState,
    private val dictionaryViewModel: DictionaryViewModel,
    private val sourceText: String,
    private val listState: LazyListState
) {
    fun onExampleSentenceClick() {
        // The same event name is logged by the summary and translation click handlers.
        GlobalFloatSwitchController.logEvent(appState.context, "MA_click_example_sentence")
        // Stores a prerecorded sample answer for the chosen example
        dictionaryViewModel.saveHistory(
            sourceText,
            "{\"id\":\"chatcmpl-7gPLoSn9zkEFjbfrilP0UsNY0Gx0N\",\"object\":\"chat.completion\",\"created\":1690341580,\"model\":\"gpt-4-0613\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"Quantum computing is a type of computing technology that takes advantage of the quantum mechanics phenomena like superposition and entanglement. Unlike classical computers which use bits (0s and 1s) for processing information, quantum computers use quantum bits or \\\"qubits.\\\"\\n\\nIn a classical computer, a bit can be either on (1) or off (0), But a qubit can be both on and off at the same time, thanks to superposition. And due to another quantum phenomena called entanglement, the state of one qubit can depend on the state of another, no matter how far they are separated.\\n\\nThis ability to exist in multiple states and perform many calculations simultaneously gives quantum computers the potential to solve complex problems that are currently beyond the reach of classical computers. Examples include modelling complex chemical processes or cracking modern encryption codes. However, practical, large-scale quantum computing is still in its early stages of development.\"},\"finish_reason\":\"stop\"}],\"usage\":{\"prompt_tokens\":14,\"completion_tokens\":185,\"total_tokens\":199}}"
        )
        // The scroll to the newest item waits for the record to join the list, so the new card shows.
        val size = dictionaryViewModel.historyRecordsState.size
        // launch returns at once, so the click handler never waits for the record or the scroll.
        appState.scope.launch {
            dictionaryViewModel.awaitNewRecord(size)
            // scrollToItem jumps without animation and runs only after the wait above has
            // returned.
            listState.scrollToItem(0)
        }
    }
}
