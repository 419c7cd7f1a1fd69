package unnamed

import kotlin.text.MatchGroup as Match

interface ItemList : Collection<Match> {
    /**
     * Adds positional access to Collection's size and iteration.
     */
    operator fun get(index: Int): Match
}
