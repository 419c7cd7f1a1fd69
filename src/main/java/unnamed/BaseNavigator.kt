/*
 * An abstract main-thread coroutine dispatcher that also implements Delay; each subclass must
 * provide withDefaults, returning another BaseNavigator.
 */
package unnamed

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

@OptIn(InternalCoroutinesApi::class)
abstract class BaseNavigator : MainCoroutineDispatcher(), Delay {
    abstract fun withDefaults(): BaseNavigator
}
