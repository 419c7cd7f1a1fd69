/*
 * Holds a composable lambda, receiving RevealSwipeScope, that renders DragCardContent.
 */
package unnamed

import androidx.compose.runtime.Composable

object DragCardComposables {
    val dragCardLambda: @Composable RevealSwipeScope.() -> Unit = { DragCardContent() }
}
