/*
 * Holds a piece of matched text together with the index range it occupies.
 */
package unnamed

data class MatchGroup(
    val value: String,
    val range: IntRange,
)
