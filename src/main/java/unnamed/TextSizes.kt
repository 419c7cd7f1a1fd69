package unnamed

import androidx.compose.ui.unit.TextUnit

object TextSizes {
    // The number of a text size, in its own unit (5.sp gives 5).
    fun value(size: TextUnit): Float = size.value
}
