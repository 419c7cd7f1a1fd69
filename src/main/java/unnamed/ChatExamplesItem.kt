/*
 * Draws a dismissible card of three example prompts above the chat, shown while the recording flag
 * is true. The constructor values are only passed on: first and second state feed the position
 * reporter, the recording flag gates the card and feeds the close action, and app state, view
 * model and list state go to each example's click handler. drawExamples builds the layout, and
 * invoke forwards to it so an instance can be called like a composable.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorrovia.dictionary.translate.R

class ChatExamplesItem(
    private val firstState: MutableState<LayoutCoordinates?>,
    private val secondState: MutableState<Rect?>,
    private val recordingState: MutableState<Boolean>,
    private val appState: AppState,
    private val viewModel: DictionaryViewModel,
    private val loader: LazyListState
) {
    @Composable
    fun drawExamples() {
        Column {
            // The card is drawn only while the recording flag is true. When it is false the
            // column stays empty.
            if (readRecordingFlag(recordingState)) {
                // 12 dp is used as the card's outer and inner horizontal padding and also as the
                // gap between examples, so content sits 24 dp in from each side of the column.
                val horizontalPadding = 12.dp
                // A new BubbleOffsetLambda is built only when first or second changes; it reports
                // where the card sits, for the hand guide.
                val offsetCallback = remember(firstState, secondState) { BubbleOffsetLambda(firstState, secondState) }
                val closeAction = remember(recordingState) { HideExamplesAction(recordingState) }
                // Modifier order matters: the position callback sits after the outer padding and
                // background but before the inner padding, so it reports the bounds of the rounded
                // box itself, not its margins and not only its content.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding)
                        .background(colorResource(R.color.color_80FFFFFF), RoundedCornerShape(16.dp))
                        .onGloballyPositioned { offsetCallback.onPositionChanged(it) }
                        .padding(horizontal = horizontalPadding, vertical = 8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painter = painterResource(R.drawable.ic_video_feature), contentDescription = null)
                        Spacer(modifier = Modifier.width(9.dp))
                        FeatureTitle(title = stringResource(R.string.try_saying))
                        // The weighted spacer takes the remaining row width, pushing the close
                        // icon to the far end.
                        Spacer(modifier = Modifier.weight(1f))
                        // RoundedCornerShape(100) means 100 percent corners, so the icon's
                        // background is a circle; tapping it runs the action built from the
                        // recording flag.
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp)
                                .background(colorResource(R.color.color_1A298DFF), RoundedCornerShape(100))
                                .clickable(onClick = closeAction)
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Each string is resolved once and used both as the shown text and in its
                    // click handler, so the handler receives exactly the displayed sentence.
                    val first = stringResource(R.string.example_01)
                    val second = stringResource(R.string.example_02)
                    val third = stringResource(R.string.example_03)
                    // Each example has its own handler class, and ExampleText receives the bound
                    // method reference.
                    ExampleText(first, ExampleSentenceClickLambda(appState, viewModel, first, loader)::onExampleSentenceClick)
                    Spacer(modifier = Modifier.height(horizontalPadding))
                    ExampleText(second, SummaryClickLambda(appState, viewModel, second, loader)::onSummaryClick)
                    Spacer(modifier = Modifier.height(horizontalPadding))
                    ExampleText(third, TranslationClickLambda(appState, viewModel, third, loader)::onTranslationClick)
                }
            }
        }
    }

    @Composable
    operator fun invoke() = drawExamples()
}
