/*
 * Shared action that does nothing when invoked, for use as an empty callback.
 */
package unnamed

object NoOpAction : () -> Unit {
    fun noOp() {
    }

    override fun invoke() {
        noOp()
    }
}
