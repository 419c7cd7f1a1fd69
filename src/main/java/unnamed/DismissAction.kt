/*
 * Wraps a lambda so that invoking it, or calling runDismiss, runs that lambda.
 */
package unnamed

class DismissAction(
    private val action: () -> Unit
) : () -> Unit {
    fun runDismiss() {
        action()
    }

    override fun invoke() {
        runDismiss()
    }
}
