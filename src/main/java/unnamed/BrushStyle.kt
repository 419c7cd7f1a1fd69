/*
 * Foreground style backed by a shader brush. It hands the brush out as its shader, reports an
 * unspecified packed color and carries a separate opacity for the caller to apply.
 */
package unnamed

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush

/**
 * @param value The brush to paint with.
 * @param alpha Opacity to be applied to the [value]
 */
class BrushStyle(
    private val value: ShaderBrush,
    private val alpha: Float
) : ForegroundStyle {
    override val shader: Brush
        get() = value

    override val packedColor: Color
        get() = Color.Unspecified

    override fun getAlpha(): Float {
        return this.alpha
    }

    fun getValue(): ShaderBrush {
        return this.value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is BrushStyle) {
            return false
        }
        if (this.value != other.value) {
            return false
        }
        // compareTo treats NaN as equal to NaN and 0.0f as unequal to -0.0f, which matches
        // Float.hashCode used below.
        return this.alpha.compareTo(other.alpha) == 0
    }

    override fun hashCode(): Int {
        return (this.value.hashCode() * 31) + this.alpha.hashCode()
    }

    override fun toString(): String {
        return "BrushStyle(value=${this.value}, alpha=${this.alpha})"
    }
}
