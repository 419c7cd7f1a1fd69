package unnamed

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response

/**
 * CallAwaiter
 *
 * Suspends the calling coroutine until the enqueued OkHttp call completes.
 * The callback is also registered as the continuation's cancellation handler.
 */
object CallAwaiter {
    suspend fun Call.enqueueAndAwait() = suspendCancellableCoroutine<Response> { continuation ->
        val callback = ResumingCallback(this, continuation)
        // Enqueued through FirebasePerfOkHttpClient so Firebase Performance can trace the request.
        FirebasePerfOkHttpClient.enqueue(this, callback)
        // The same callback handles both call completion and coroutine cancellation.
        continuation.invokeOnCancellation(callback)
    }
}
