package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The app's coroutine dispatchers. Some callers read io/main as properties, others call them.
 */
object DispatcherProvider {
    val io: CoroutineDispatcher get() = Dispatchers.IO
    val main: CoroutineDispatcher get() = Dispatchers.Main

    fun io(): CoroutineDispatcher = Dispatchers.IO
    fun main(): CoroutineDispatcher = Dispatchers.Main
    fun default(): CoroutineDispatcher = Dispatchers.Default

    // Disk and database work.
    fun background(): CoroutineDispatcher = Dispatchers.IO

    // Model and file downloads.
    fun downloadDispatcher(): CoroutineDispatcher = Dispatchers.IO

    // Network download (SoundCache).
    fun get(): CoroutineDispatcher = Dispatchers.IO
}
