/*
 * A KeyLookup with no keys: containsKey is always false, and get always throws
 * IllegalStateException.
 */
package unnamed

object EmptyKeyLookup : KeyLookup() {
    override fun containsKey(key: Key<*>) = false
    override fun <T> get(key: Key<T>): T {
        throw IllegalStateException("")
    }
}
