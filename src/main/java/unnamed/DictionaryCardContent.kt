/*
 * Draws three clickable icons in a row, speak, copy and share, with an ActionSeparator between
 * each pair. Each click target is a fresh action object built from the constructor values. Because
 * those objects implement Function0<Unit>, they pass directly as onClick. All three actions also
 * take the shared inputState, so a click both does its work and passes false to setMenuExpanded.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class DictionaryCardContent(
    private val data: DictionaryData?,
    private val viewModel: DictionaryViewModel,
    private val state: AppState,
    private val history: DictionaryHistory,
    private val inputState: MutableState<Boolean>
) {
    @Composable
    fun drawCardContent() {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).height(IntrinsicSize.Min)
        ) {
            Image(
                painter = painterResource(R.drawable.ic_dictionary_speak),
                contentDescription = "Speak",
                modifier = Modifier.clickable(
                    onClick = SpeakCardAction(data, viewModel, state, history, inputState)
                )
            )
            ActionSeparator()
            Image(
                painter = painterResource(R.drawable.ic_dictionary_copy),
                contentDescription = "Copy",
                modifier = Modifier.clickable(
                    onClick = CopyCardAction(state, data, inputState)
                )
            )
            ActionSeparator()
            Image(
                painter = painterResource(R.drawable.ic_dictionary_share),
                contentDescription = "Share",
                modifier = Modifier.clickable(
                    onClick = ShareCardAction(state, data, inputState)
                )
            )
        }
    }

    @Composable
    operator fun invoke() = drawCardContent()
}
