/*
 * Measure policy that ignores every measurable and answers with measureScope.X, passing yl0.n and
 * yl0.m of the constraints and a placement block that does nothing.
 */
package unnamed

internal object ConstraintMeasurePolicy : r53 {
    private val placementBlock = EmptyPlacementBlock
    private object EmptyPlacementBlock : (xv3.a) -> Unit {
        override fun invoke(scope: xv3.a) {}
    }

    override fun c(
        measureScope: t53,
        measurables: List<*>,
        constraints: Long
    ): s53 =
        measureScope.X(
            yl0.n(constraints),
            yl0.m(constraints),
            placementBlock = placementBlock
        )
}
