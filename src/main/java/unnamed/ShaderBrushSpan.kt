/*
 * Text span that always sets the paint's alpha. Once setSize has given it a size, it also sets a
 * shader from the brush, reusing the last shader while the size stays the same.
 */
package unnamed

import android.graphics.Shader
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush

class ShaderBrushSpan(
    private val shaderBrush: ShaderBrush,
    private val alpha: Float
) : CharacterStyle(), UpdateAppearance {
    private var cachedShader: Pair<Size, Shader>? = null
    private var size = Size.Unspecified

    override fun updateDrawState(textPaint: TextPaint) {
        TextPaintUtils.setAlpha(textPaint, alpha)
        // Until setSize is called, only the alpha is applied and the paint's current shader is
        // left as it is.
        if (size == Size.Unspecified) {
            return
        } else {
            val cachedValue = cachedShader
            // A new shader is made only when there is no cache or the cached size differs, and the
            // cache is then replaced.
            val shader = if (cachedValue != null && cachedValue.first == size) {
                cachedValue.second
            } else {
                shaderBrush.createShader(size)
            }
            textPaint.shader = shader
            cachedShader = size to shader
        }
    }

    fun setSize(size: Size) {
        this.size = size
    }
}
