package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

class ButtonColors(
    /* Returns the container color of this Button when enabled. */
    private val containerEnabled: Color,
    /* Returns the content color of this Button when enabled. */
    private val contentEnabled: Color,
    /* Returns the container color of this Button when not enabled. */
    private val containerDisabled: Color,
    /* Returns the content color of this Button when not enabled. */
    private val contentDisabled: Color
) {
    @Composable
    fun containerColor(enabled: Boolean): State<Color> {
        return rememberUpdatedState(
            if (enabled) {
                containerEnabled
            } else {
                containerDisabled
            }
        )
    }

    @Composable
    fun contentColor(enabled: Boolean): State<Color> {
        return rememberUpdatedState(
            if (enabled) {
                contentEnabled
            } else {
                contentDisabled
            }
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is ButtonColors) return false
        if (containerEnabled != other.containerEnabled) return false
        if (contentEnabled != other.contentEnabled) return false
        if (containerDisabled != other.containerDisabled) return false
        if (contentDisabled != other.contentDisabled) return false
        return true
    }

    override fun hashCode(): Int {
        var result = containerEnabled.hashCode()
        result = 31 * result + contentEnabled.hashCode()
        result = 31 * result + containerDisabled.hashCode()
        result = 31 * result + contentDisabled.hashCode()
        return result
    }


}
