/*
 * Renders Material 3 text that starts at the largest size of a FontSizeRange and shrinks until its
 * last line is no longer cut off with an ellipsis. The size lives in remembered Compose state.
 * Each layout reports back through onTextLayout, and a shrink writes that state, which recomposes
 * Text at the smaller size and lays it out again. Shrinking depends on the layout marking the last
 * line as ellipsized, which happens only when overflow is TextOverflow.Ellipsis and maxLines or
 * the height limits the text.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import androidx.compose.material3.LocalTextStyle

@Composable
fun AutoResizeText(
    text: String,
    fontSizeRange: FontSizeRange,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    // Remembered without a key, so new text or a new range keeps the current size. The size only
    // ever shrinks and never grows back.
    var size by remember { mutableStateOf(fontSizeRange.max.value) }
    // Shrinks the font by one step while the last line is ellipsized, down to the minimum size.
    val onTextLayout: (TextLayoutResult) -> Unit = { result ->
        if (result.isLineEllipsized(result.lineCount - 1)) {
            // With min 12 and step 2, a size of 13 gives 11, which is clamped to 12. At the
            // minimum the same value 12 is written again, which does not trigger recomposition, so
            // the loop ends.
            val newFontSize = size - fontSizeRange.step.value
            if (newFontSize <= fontSizeRange.min.value) size = fontSizeRange.min.value
            else size = newFontSize
        }
    }
    // The explicit fontSize overrides any size set in style.
    Text(
        modifier = modifier,
        text = text,
        color = color,
        fontSize = size.sp,
        fontFamily = fontFamily,
        fontWeight = fontWeight,
        fontStyle = fontStyle,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
        style = style
    )
}
