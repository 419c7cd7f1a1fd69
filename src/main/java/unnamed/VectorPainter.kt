/*
 * Draws a vector scene in Compose on a canvas sized from the scene's pixel size over a dp scale.
 * Each draw rebuilds a remembered matrix so the scene is scaled by the ContentScale and placed by
 * the Alignment. A remembered drawable then renders it. A null scene or zero tint alpha yields
 * only an empty Box.
 */
package unnamed

import android.graphics.Matrix
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.ScaleFactor
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun RenderVector(
  image: VectorScene?,
  alpha: Float,
  modifier: Modifier = Modifier,
  autoMirror: Boolean = false,
  visible: Boolean = false,
  isEnabled: Boolean = false,
  properties: SceneProperties? = null,
  alignment: Alignment = Alignment.Center,
  contentScale: ContentScale = ContentScale.Fit,
) {

  // The drawable and matrix are remembered, so every draw pass reuses the same instances.
  val component = remember { VectorSceneDrawable() }

  val matrix = remember { Matrix() }

  val state = remember { mutableStateOf<SceneProperties?>(null) }

  if (image == null || image.tintAlpha == 0.0f) {
    Box(modifier)
    return
  }

  // Example: a width of 300 with dpScale 2 gives a width of 150.dp.
  Canvas(modifier.size((image.size().width() / ScreenMetrics.dpScale()).dp, (image.size().height() / ScreenMetrics.dpScale()).dp)) {
    drawIntoCanvas { canvas ->
      val srcWidth = image.size().width().toFloat()
      val srcHeight = image.size().height().toFloat()

      val dw = size.width.roundToInt()
      val dh = size.height.roundToInt()

      val scale = contentScale.computeScaleFactor(
        Size(srcWidth, srcHeight), size)

      // This shadows the draw scope's size: from here on it is the scaled scene size, truncated to
      // whole pixels, and it feeds only the alignment.
      val size = Size(srcWidth, srcHeight) * scale

      val pd = alignment.align(size, IntSize(dw, dh), layoutDirection)

      matrix.apply {
        // Reset comes first because the pre-operations below compose onto whatever the matrix
        // already holds.
        reset()
        preTranslate(pd.x.toFloat(), pd.y.toFloat())
        // Because the scale is pre-concatenated after the translate, points are scaled first and
        // then shifted by pd.
        preScale(scale.scaleX, scale.scaleY)
      }
      component.apply {
        setVector(image)
        state.observeState
        setAutoMirror(autoMirror)
        setVisible(visible)
        setIsEnabled(isEnabled)
        setAlpha(alpha)
        draw(canvas.nativeCanvas, matrix)
      }
    }
  }
}

// Scales a size by a scale factor, truncating each side to whole pixels.
private operator fun Size.times(scale: ScaleFactor): IntSize =
  IntSize((width * scale.scaleX).toInt(), (height * scale.scaleY).toInt())

private val MutableState<SceneProperties?>.observeState: SceneProperties?
  get() {
    StateReader.read(value)
    return null
}
