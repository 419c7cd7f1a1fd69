package unnamed

/**
 * Builds a [DimensionDescription] from [baseDimension] and applies the configured start and end
 * bounds to it.
 */
internal class DimensionResolver(private val baseDimension: (State) -> DimensionDescription) : Dimension.Wrapper, Dimension {
    var startAnchor: KAnchorable? = null
    var startAnchorValue: Any? = null
    var endAnchor: KAnchorable? = null

    var endAnchorValue: Any? = null
    /**
     * Each call builds a new base from state. A side with neither a value nor an anchor keeps the
     * base's own bound.
     */
    fun toLayoutDimension(state: State): DimensionDescription {
        val base = baseDimension(state)

        // Explicit values take precedence over anchors.
        if (startAnchorValue != null) {
            // The !! is needed because a mutable property cannot be smart-cast after the null
            // check.
            base.start(startAnchorValue!!)
        } else if (startAnchor != null) {
            base.start(state.resolveAnchor(startAnchor!!))
        }
        if (endAnchorValue != null) {
            base.end(endAnchorValue!!)
        } else if (endAnchor != null) {
            base.end(state.resolveAnchor(endAnchor!!))
        }

        return base
    }
}
