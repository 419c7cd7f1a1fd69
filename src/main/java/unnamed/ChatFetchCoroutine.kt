/*
 * Suspending block that scrolls the given lazy list straight to its first item, without animation.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

class ChatFetchCoroutine(
    private val loader: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loader.scrollToItem(0)
    }
}
