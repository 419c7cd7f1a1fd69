/*
 * Disposable handle that cancels the wrapped job when it is disposed.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

class JobCanceller(
    private val job: Job
) : DisposableHandle {
    override fun dispose() {
        job.cancel()
    }
}
