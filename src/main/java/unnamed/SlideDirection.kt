package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * The edge a panel slides in from.
 */
enum class SlideDirection {
    TOP, BOTTOM
}

/**
 * Slides the content in from the given edge over its own height when it first shows.
 */
fun Modifier.slideFrom(direction: SlideDirection): Modifier = composed {
    val progress = remember { Animatable(1f) }
    LaunchedEffect(Unit) { progress.animateTo(0f) }
    graphicsLayer {
        val sign = if (direction == SlideDirection.BOTTOM) 1f else -1f
        translationY = sign * size.height * progress.value
    }
}
