/*
 * Wraps a lambda so that invoking it, or calling runClick, runs that lambda.
 */
package unnamed

class ClickAction(
    private val action: () -> Unit
) : () -> Unit {
    fun runClick() {
        action()
    }

    override fun invoke() {
        runClick()
    }
}
