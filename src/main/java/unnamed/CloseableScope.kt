/*
 * Wraps a coroutine context as a scope whose close() cancels that context's Job, so it works with
 * use blocks.
 */
package unnamed

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class CloseableScope(context: CoroutineContext): Closeable, CoroutineScope {

    override val coroutineContext: CoroutineContext = context

    override fun close() = coroutineContext.cancel()
}
