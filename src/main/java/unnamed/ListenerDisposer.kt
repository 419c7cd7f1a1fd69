/*
 * On disposal, removes the callback registered under a fixed key from the registry.
 */
package unnamed

class ListenerDisposer(
    private val callback: ViewCallbackRegistry
) : Disposable {
    override fun dispose() {
        callback.removeCallback("884c6ac88838cc08")
    }
}
