/*
 * A draw node that runs onDraw before drawContent, so its drawing lies beneath the content. onDraw
 * can be replaced on an existing node.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode

internal class OnDrawModifierNode(
    var onDraw: (ContentDrawScope).() -> Unit
) : Modifier.Node(), DrawModifierNode {

    override fun ContentDrawScope.draw() {
        onDraw.invoke(this)
        drawContent()
    }
}
