/*
 * Calls vw0.a with 100, then clears the dialog flag and turns off the app's loading state.
 */
package unnamed

class DialogDismissCoroutine(
    private val appState: AppState,
    private val dialogState: dd3
) : suspend (ip0) -> Unit {
    override suspend fun invoke(scope: ip0) {
        vw0.a(100L)
        setDialogShown(dialogState, false)
        appState.setLoading(false)
    }
}
