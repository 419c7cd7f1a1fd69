package unnamed

import kotlinx.coroutines.DisposableHandle as Disposable
import kotlinx.coroutines.Job as JobHandle

class JobCanceller(
    private val job: JobHandle
) : Disposable {
    /**
     * Cancels the held job when disposed, so it stops with its owner.
     */
    override fun dispose() {
        job.cancel()
    }
}
