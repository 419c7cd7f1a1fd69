/*
 * Exposes a collection of MatchGroup values with indexed access.
 */
package unnamed

import kotlin.text.MatchGroup

interface ItemList : Collection<MatchGroup> {
    operator fun get(index: Int): MatchGroup
}
