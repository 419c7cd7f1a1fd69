/*
 * Handles a tap on the summary sample: logs an analytics event, saves the source text with a fixed
 * stored reply as a history record, and then brings the list to its first item. The history size
 * read right after the save is handed to awaitNewRecord inside a coroutine on the app scope. The
 * scroll runs only after that call returns.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.launch

class SummaryClickLambda(
    private val appState: AppState,
    private val dictionaryViewModel: DictionaryViewModel,
    private val sourceText: String,
    private val listState: LazyListState
) {
    fun onSummaryClick() {
        // This logs the example-sentence event name, the same one the other two sample handlers
        // send.
        GlobalFloatSwitchController.logEvent(appState.context, "MA_click_example_sentence")
        // Stores a prerecorded sample answer for the chosen example
        dictionaryViewModel.saveHistory(
            sourceText,
            "{\"id\":\"chatcmpl-7gPds6nXRwBcMQOEq7UrAmCkEBAdv\",\"object\":\"chat.completion\",\"created\":1690342700,\"model\":\"gpt-4-0613\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"1. Company updates and annual overview\\n2. Employee achievements and promotions\\n3. New product launches\\n4. Upcoming events and important dates \\n5. Innovation and technology updates\\n6. Health and wellness tips for employees\\n7. Corporate Social Responsibility initiatives\\n8. Spotlight interviews with team members\\n9. Client stories or case studies\\n10. Market trends and industry news\\n11. Department highlights \\n12. Work-life balance tips and resources\\n13. Information on company benefits and programs\\n14. Training resources and career development opportunities\\n15. Safety protocols and updates\\n16. Diversity and inclusion initiatives\\n17. Team building activities and events \\n18. Sustainability efforts and environmental policies\\n19. Celebrating company milestones or anniversaries\\n20. Introduction to new employees or teams\\n21. Traditional holiday messages and festive activities\\n22. Business strategy and growth plans\\n23. Q\\u0026A with senior executives\\n24. Tips for remote work or hybrid work model\\n25. Recognition of long-serving employees or retirees.\"},\"finish_reason\":\"stop\"}],\"usage\":{\"prompt_tokens\":17,\"completion_tokens\":205,\"total_tokens\":222}}"
        )
        // The scroll to the newest item waits for the record to join the list, so the new card shows.
        val size = dictionaryViewModel.historyRecordsState.size
        // launch returns at once, so the click handler does not wait for the record or the scroll.
        appState.scope.launch {
            dictionaryViewModel.awaitNewRecord(size)
            // scrollToItem jumps without animation and runs only after awaitNewRecord returns.
            listState.scrollToItem(0)
        }
    }
}
