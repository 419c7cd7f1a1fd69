/*
 * Constraint entry whose reference is looked up in the given scope by its stored id.
 */
package unnamed

internal class IdentifiedConstraint(val id: Any, index: Int, tasks: List<AnchorFunctions>) : WidgetConstraintBase(tasks, index) {
    override fun getConstraintReference(state: ConstraintScope): ConstraintReference {
        return state.constraints(id)
    }
}
