package unnamed

import androidx.compose.ui.unit.TextUnit

/** The font sizes [AutoResizeText] may use: from [max] down to [min], [step] at a time. */
data class FontSizeRange(
    val min: TextUnit,
    val max: TextUnit,
    val step: TextUnit
)
