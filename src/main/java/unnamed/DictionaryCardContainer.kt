/*
 * Frames the speak, copy and share row in a Material3 card. DictionaryCardContent receives all
 * five constructor values unchanged and draws the icons inside the card's content slot. The invoke
 * operator is composable, so an instance can be called like a composable function.
 */
package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class DictionaryCardContainer(
    private val data: DictionaryData?,
    private val viewModel: DictionaryViewModel,
    private val state: AppState,
    private val history: DictionaryHistory,
    private val inputState: MutableState<Boolean>
) {
    @Composable
    fun drawCardContainer() {
        // The Int overload takes the corner size as a percent, so 100 rounds the ends fully. The
        // white fill and the half-dp border colour come from resources.
        Card(
            shape = RoundedCornerShape(100),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(R.color.white)
            ),
            border = BorderStroke(0.5.dp, colorResource(R.color.dictionary_more_card_border))
        ) {
            DictionaryCardContent(this@DictionaryCardContainer.data, viewModel, state, history, inputState)
                .drawCardContent()
        }
    }

    @Composable
    operator fun invoke() = drawCardContainer()
}
