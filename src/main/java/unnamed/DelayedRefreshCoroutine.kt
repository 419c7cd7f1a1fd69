/*
 * Calls vw0.a with 500, then calls the loader's refresh with 0.
 */
package unnamed

class DelayedRefreshCoroutine(
    private val loader: ChatLoader
) : suspend (ip0) -> Unit {
    override suspend fun invoke(scope: ip0) {
        vw0.a(500L)
        loader.refresh(0)
    }
}
