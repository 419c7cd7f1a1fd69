package unnamed

/**
 * Live region mode wrapping a raw integer value.
 *
 * Two known modes are provided via the companion object - [Polite] and [Assertive].
 */
inline class LiveRegionMode(
    /**
     * The underlying integer constant backing this live region mode.
     */
    val value: Int,
) {
    companion object {
        /** Mode with raw value 0. */
        val Polite = LiveRegionMode(0)

        /** Mode with raw value 1. */
        val Assertive = LiveRegionMode(1)
    }

    /**
     * Returns "Polite" or "Assertive" for the known constants and "Unknown" for others.
     */
    override fun toString(): String = when (this) {
        // Matches on the wrapped int, so any other value, such as 2, prints "Unknown".
        Polite -> "Polite"
        Assertive -> "Assertive"
        else -> "Unknown"
    }
}
