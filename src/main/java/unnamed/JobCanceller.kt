package unnamed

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
