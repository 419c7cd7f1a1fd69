/*
 * Calls requestAll on the source; only when the check on the result's c() succeeds does it launch
 * DialogDismissCoroutine in the app's coroutine scope.
 */
package unnamed

class ResultCollectorCoroutine(
    private val appState: AppState,
    private val dialogState: dd3
) : suspend (ResultSource) -> Unit {
    override suspend fun invoke(source: ResultSource) {
        val result = source.requestAll()

        if (p90.a0(result.c()).isSuccessful()) {
            kx.d(appState.coroutineScope(), null, null, DialogDismissCoroutine(appState, dialogState), 3, null)
        }
    }
}
