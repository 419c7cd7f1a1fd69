/*
 * Wraps a completion cause with a handled flag that can be set only once, atomically across
 * threads, through a field updater on the volatile _handled int.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.jvm.Volatile

open class ExceptionalCompletion(
    @JvmField val cause: Throwable?,
    handled: Boolean = false
) {
    @Volatile
    private var _handled: Int = if (handled) 1 else 0
    val isHandled: Boolean get() = handledUpdater.get(this) != 0

    /**
     * Returns true only for the first caller, and never if the object was constructed with handled
     * set to true.
     */
    fun markHandled(): Boolean = handledUpdater.compareAndSet(this, 0, 1)

    override fun toString(): String = "${DebugNames.simpleClassName(this)}[$cause]"

    companion object {
        // Updates the "_handled" field, which is looked up by name.
        private val handledUpdater: AtomicIntegerFieldUpdater<ExceptionalCompletion> =
            AtomicIntegerFieldUpdater.newUpdater(ExceptionalCompletion::class.java, "_handled")
    }
}
