/*
 * Keeps ScanListener instances in order; adding one twice stores two entries, and remove drops the
 * first.
 */
package unnamed

class ListenerRegistry {
    private val listeners = ArrayList<ScanListener>()
    fun addListener(listener: ScanListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ScanListener) {
        listeners.remove(listener)
    }
}
