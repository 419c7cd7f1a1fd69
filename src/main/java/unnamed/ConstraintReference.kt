/*
 * Records layout constraints for one id as deferred actions and runs them later against a
 * ConstraintState. The width and height setters append lambdas to a single list, and that same
 * list is passed to every edge, center and baseline anchor. applyTo then runs the whole list in
 * insertion order, so constraints take effect only once applyTo is called.
 */
package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class ConstraintReference(val id: Any) {
    /**
     * Shared, append-only list. Assigning width twice queues two actions, and the later one runs
     * last, so its value wins.
     */
    val constraintActions = mutableListOf<(ConstraintState) -> Unit>()

    val parent = ParentReference(ParentIds.PARENT)
    val start: EdgeTarget = IdentifiedConstraint(id, -2, constraintActions)
    val end: EdgeTarget = IdentifiedConstraint(id, 0, constraintActions)
    val centerHorizontally: CenterTarget = CenterAnchor(id, 0, constraintActions)

    val top: EdgeTarget = IdentifiedConstraint(id, -1, constraintActions)
    val bottom: EdgeTarget = IdentifiedConstraint(id, 1, constraintActions)
    val centerVertically: CenterTarget = CenterAnchor(id, 1, constraintActions)

    val baseline: BaselineTarget = BaselineAnchor(id, constraintActions)

    // 修改尺寸时登记一个任务，由 applyTo 统一执行
    var width: Dimension = Dimension.wrapContent
        set(value) {
            field = value
            // The cast to ResolvableDimension runs inside the lambda, so a value of another
            // Dimension type fails only when applyTo executes, not at assignment.
            constraintActions.add { state ->
                state.constraints(id).setWidth((value as ResolvableDimension).toLayoutDimension(state))
            }
        }
    var height: Dimension = Dimension.wrapContent
        set(value) {
            field = value
            constraintActions.add { state ->
                state.constraints(id).setHeight((value as ResolvableDimension).toLayoutDimension(state))
            }
        }

    var visibility: Visibility = Visibility.Visible
    var scaleX: Float = 1f
    var scaleY: Float = 1f
    var alpha: Float = 1f
    var translationX: Dp = 0.dp
    var translationY: Dp = 0.dp
    var translationZ: Dp = 0.dp

    var pivotX: Float = 0.5f
    var pivotY: Float = 0.5f

    var cachedWidth = Float.NaN
    var cachedHeight = Float.NaN

    /**
     * Actions are not cleared after running, so a second applyTo call replays every recorded
     * action again.
     */
    fun applyTo(state: ConstraintState) {
        constraintActions.forEach { it.invoke(state) }
    }
}
