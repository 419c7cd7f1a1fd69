package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope as ContentDrawingScope
import androidx.compose.ui.node.DrawModifierNode as ContentDrawingNode

internal class OnDrawModifierNode(
    var onDraw: (ContentDrawingScope).() -> Unit
) : Modifier.Node(), ContentDrawingNode {

    override fun ContentDrawingScope.draw() {
        // The custom drawing runs first, so the content is drawn on top of it.
        onDraw.invoke(this)
        drawContent()
    }
}
