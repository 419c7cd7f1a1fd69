/*
 * Turns a measure lambda into a layout modifier node, so the block passed in decides how the
 * wrapped content is measured and placed. Each measure pass forwards to measureBlock, and because
 * the field is a var, later passes run whatever block it holds at that time.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints

class MeasureBlockModifier(
    var measureBlock: (MeasureScope.(Measurable, Constraints) -> MeasureResult)
) :
    Modifier.Node(),
    LayoutModifierNode {
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult = measureBlock.invoke(this, measurable, constraints)

    override fun toString(): String = "LayoutModifierImpl(measureBlock=$measureBlock)"
}
