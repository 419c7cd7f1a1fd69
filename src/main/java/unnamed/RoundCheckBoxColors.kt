package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

/**
 * Equality and hashing use only the checked, unchecked and disabled colors, so instances that
 * differ only in tick or border color compare equal.
 */
class RoundCheckBoxColors internal constructor(
    private val checkedColor: Color,
    private val uncheckedColor: Color,
    private val disabledColor: Color,
    private val tickColor: Color,
    private val borderColor: Color
) {
    /**
     * Represents the colors used for the tick inside the checkBox.
     */
    @Composable
    fun roundCheckBoxTickColor(): State<Color> {
        // Remembered per tickColor; a later change of tickColor creates a new state
        val colorState = remember(tickColor) {
            mutableStateOf(
                tickColor
            )
        }
        return colorState
    }

    @Composable
    fun roundCheckBoxBorderColor(): State<Color> {
        // Remembered per borderColor; a later change of borderColor creates a new state
        val colorState = remember(borderColor) {
            mutableStateOf(
                borderColor
            )
        }
        return colorState
    }

    /**
     * Represents the colors used for the filling of checkBox,
     * depending if the checkBox is checked or not.
     *
     * @param checked Whether the component is checked or not
     * @param enabled whether the component is enabled or disabled
     */
    @Composable
    fun roundCheckBoxColors(
        checked: Boolean,
        enabled: Boolean
    ): State<Color> {
        // A checked box keeps checkedColor even when disabled, so disabledColor shows only when
        // unchecked and disabled. rememberUpdatedState makes the same State follow new arguments
        // on recomposition.
        return rememberUpdatedState(
            if (checked && enabled) checkedColor
            else if (checked && !enabled) checkedColor
            else if (!checked && enabled) uncheckedColor
            else disabledColor
        )
    }

    /**
     * Ignores tickColor and borderColor, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is RoundCheckBoxColors) return false
        if (checkedColor != other.checkedColor) return false
        if (uncheckedColor != other.uncheckedColor) return false
        if (disabledColor != other.disabledColor) return false
        return true
    }

    /**
     * Uses the same three colors as equals, so equal instances hash equally.
     */
    override fun hashCode(): Int {
        var result = checkedColor.hashCode()
        result = 31 * result + uncheckedColor.hashCode()
        result = 31 * result + disabledColor.hashCode()
        return result
    }
}
