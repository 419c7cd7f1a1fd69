/*
 * Scrolling support for a text field built on a shared TextFieldScrollerPosition. textFieldScroll
 * clips the field and adds a vertical or horizontal layout modifier, passing it the cursor offset
 * to follow and the visually transformed text. textFieldScrollable turns drag input into changes
 * of that same position's offset, clamped between 0 and its maximum. getCursorRectInScroller gives
 * the cursor rectangle in the scroller's coordinates.
 */
package unnamed

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// Cursor rectangle widened to the cursor thickness, mirrored for right-to-left layouts.
internal fun Density.getCursorRectInScroller(
    cursorOffset: Int,
    transformedText: TransformedText,
    textLayoutResult: TextLayoutResult?,
    rtl: Boolean,
    textFieldWidth: Int
): Rect {
    // The cursor offset refers to the original text, so it is mapped into the transformed text the
    // layout was built from. Without a layout the rectangle is Rect.Zero.
    val cursorRect = textLayoutResult?.getCursorRect(
        transformedText.offsetMapping.originalToTransformed(cursorOffset)
    ) ?: Rect.Zero
    val thickness = DefaultCursorThickness.roundToPx()

    // Example, right-to-left: width 300, cursor left 40 and thickness 2 give left 258 and right
    // 260. Left-to-right gives 40 and 42.
    val cursorLeft = if (rtl) textFieldWidth - cursorRect.left - thickness else cursorRect.left
    val cursorRight = if (rtl) textFieldWidth - cursorRect.left else cursorRect.left + thickness
    return cursorRect.copy(left = cursorLeft, right = cursorRight)
}

internal fun Modifier.textFieldScroll(
    scrollerPosition: TextFieldScrollerPosition,
    textFieldValue: TextFieldValue,
    visualTransformation: VisualTransformation,
    textLayoutResultProvider: () -> TextLayoutResultProxy?
): Modifier {
    val orientation = scrollerPosition.orientation
    val cursorOffset = scrollerPosition.getOffsetToFollow(textFieldValue.selection)
    // The current selection is stored on the shared position after the offset to follow has been
    // computed from it.
    scrollerPosition.previousSelection = textFieldValue.selection

    // The layout modifiers get the transformed text so they can map the cursor offset into it.
    val transformedText = visualTransformation.filterWithValidation(textFieldValue.annotatedString)

    val layout: Modifier = when (orientation) {
        Orientation.Vertical ->
            VerticalScrollLayoutModifier(scrollerPosition, cursorOffset, transformedText, textLayoutResultProvider)
        Orientation.Horizontal ->
            HorizontalScrollLayoutModifier(scrollerPosition, cursorOffset, transformedText, textLayoutResultProvider)
    }
    // Clipping comes first so text scrolled outside the field's bounds is not drawn.
    return this.clipToBounds().then(layout)
}

internal fun Modifier.textFieldScrollable(scrollerPosition: TextFieldScrollerPosition, interactionSource: MutableInteractionSource?, enabled: Boolean): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = "textFieldScrollable"
    }
) {
    // Calculate the rtl factor
    val rtlFactor = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f

    // Scroll state that keeps the scroller offset between 0 and the maximum.
    val scrollableState =
        rememberScrollableState { delta ->
            val newValue = scrollerPosition.offset + delta
            // Example: offset 90, maximum 100 and delta 25 give newValue 115, so only 10 is
            // consumed and the offset ends at 100. A delta of -120 consumes -90. Returning the
            // consumed part leaves the rest unused.
            val consumedDelta = when {
                newValue > scrollerPosition.maximum -> scrollerPosition.maximum - scrollerPosition.offset
                newValue < 0f -> -scrollerPosition.offset
                else -> delta
            }

            scrollerPosition.offset = scrollerPosition.offset + consumedDelta
            consumedDelta
        }

    val scrollableStateDelegate =
        remember(scrollableState, scrollerPosition) {
            ScrollableStateDelegate(scrollableState, scrollerPosition)
        }
    // A maximum of 0 means the text fits, so scrolling is switched off.
    val enableScrolling = enabled && scrollerPosition.maximum != 0f
    // Reverse the direction unless the field scrolls horizontally in a right-to-left layout.
    val reverse = scrollerPosition.orientation == Orientation.Vertical || rtlFactor == 1f
    Modifier.scrollable(
        state = scrollableStateDelegate,
        orientation = scrollerPosition.orientation,
        enabled = enableScrolling,
        reverseDirection = reverse,
        interactionSource = interactionSource
    )
}
