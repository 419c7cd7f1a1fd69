/*
 * Wraps an Int as a stroke join kind with three named values; any other value prints as Unknown.
 */
package unnamed

@JvmInline
value class StrokeJoin constructor(private val value: Int) {
    companion object {
        val Miter = StrokeJoin(0)
        val Round = StrokeJoin(1)
        val Bevel = StrokeJoin(2)
    }

    override fun toString() = when (this) {
        Miter -> "Miter"
        Round -> "Round"
        Bevel -> "Bevel"
        else -> "Unknown"
    }
}
