package unnamed

import android.util.Log
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Debug logging, and the single worker thread the lock screen runs its work on.
 */
object DebugLogger {
    private const val TAG = "DebugLogger"

    private var worker: ExecutorCoroutineDispatcher? = null

    // A forced message is logged at info level, the others at debug level.
    fun log(message: String, force: Boolean = false) {
        if (force) Log.i(TAG, message) else Log.d(TAG, message)
    }

    fun logForced(message: String, forced: Boolean) = log(message, forced)

    fun d(message: String) = log(message)

    /**
     * One worker thread; closed by its user when done, and made again on the next call.
     */
    @Synchronized
    fun dispatcher(): ExecutorCoroutineDispatcher {
        val current = worker
        if (current != null && !(current.executor as ExecutorService).isShutdown) return current
        return Executors.newSingleThreadExecutor().asCoroutineDispatcher().also { worker = it }
    }
}
