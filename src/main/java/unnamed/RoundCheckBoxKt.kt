/*
 * Draws a round Compose checkbox on a Canvas: a bordered circle, a filled inner circle and a tick,
 * all covered by a cleared circle while unchecked. Toggling animates that clear circle's radius to
 * zero or back, which reveals or hides the fill and the tick. Colors come from
 * RoundCheckBoxColors, and clicks are wired through toggleable only when a callback is given.
 */
package unnamed

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

@Composable
fun RoundCheckBox(
  checked: Boolean,
  onCheckedChange: ((Boolean) -> Unit)?,
  modifier: Modifier = Modifier,
  strokeWidth: Dp = DefaultStrokeWidth,
  radius: Dp = DefaultRadius,
  tickWidth: Float = 5f,
  enabled: Boolean = true,
  colors: RoundCheckBoxColors = RoundCheckBoxDefaults.colors(),
  animationDuration: Int = 200,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
  // Unchecked, the clear circle reaches the inner edge of the border, so only the border shows;
  // for example a 10dp radius and 2dp stroke give 9dp.
  val tickRadius = if (checked) 0.dp else radius - (strokeWidth / 2)
  
  val animatedTickRadius by animateDpAsState(
    targetValue = tickRadius,
    animationSpec = tween(animationDuration, easing = LinearEasing),
    label = "checkbox animation"
  )
  
  val paint = Paint().apply {
    color = colors.roundCheckBoxTickColor().value
    strokeCap = StrokeCap.Round
    this.strokeWidth = 10f
  }
  
  val tickColor by colors.roundCheckBoxColors(checked, enabled)
  val borderColor = colors.roundCheckBoxBorderColor().value
  
  // With a null callback the box is display-only, with no click handling, ripple or checkbox role.
  val toggleModifier = if (onCheckedChange != null) {
    Modifier.toggleable(
      value = checked,
      interactionSource = interactionSource,
      indication = ripple(
        bounded = false,
        radius = 2 * radius
      ),
      enabled = enabled,
      role = Role.Checkbox,
      onValueChange = onCheckedChange,
    )
  } else {
    Modifier
  }
  
  Canvas(
    modifier
      .then(toggleModifier)
      .wrapContentSize(Alignment.Center)
      .padding(DefaultInset)
      .size(DefaultBoxSize)
      .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
  ) {
    drawCircle(
      color = borderColor,
      radius = radius.toPx(),
      style = Stroke(width = strokeWidth.toPx()),
    )
    
    // The border stroke is centered on the radius, so this fill stops at the stroke's inner edge.
    drawCircle(
      color = tickColor,
      radius = radius.toPx() - strokeWidth.toPx() / 2,
      style = Fill,
    )
    
    // Tick points are fractions of the center; in the 30dp box (center 15dp) the tick runs from
    // (10, 15) down to (12.5, 18.75) and up to (20.625, 11.25) dp.
    val path = Path().apply {
      //start of the tick
      moveTo(
        x = center.x * 2 / 3,
        y = center.y,
      )
      
      //bottom left leg of the tick
      lineTo(
        x = center.x - center.x / 6,
        y = center.y + center.y / 4,
      )
      
      //top right leg of the tick
      lineTo(
        x = center.x + center.x * 3 / 8,
        y = center.y * 6 / 8,
      )
    }
    
    // tickWidth is in pixels, not dp, so the tick's thickness does not scale with screen density.
    drawPath(
      path = path,
      color = paint.color,
      style = Stroke(
        width = tickWidth,
      )
    )
    path.reset()
    
    // clears the inner area while unchecked; shrinks to nothing once checked
    drawCircle(
      color = Color.White,
      radius = animatedTickRadius.toPx(),
      style = Fill,
      blendMode = BlendMode.Clear,
    )
  }
}

/**
 * The 10dp default radius fits inside the 30dp box, whose center is at 15dp.
 */
private val DefaultStrokeWidth = 2.dp
private val DefaultRadius = 10.dp

private val DefaultInset = 2.dp
private val DefaultBoxSize = 30.dp
