/*
 * Resumes a dispatched continuation as a scheduler task. run() installs the coroutine's thread
 * context, asks the subclass for the state, and resumes the continuation with a cancellation, an
 * exception or the result, then restores the context. afterTask on the task context runs in every
 * case. Any throwable from that machinery or from afterTask reaches handleFatalException, which
 * reports it to the delegate's context.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

/**
 * Task that resumes its [delegate] with the taken state, then runs the task context's
 * afterTask hook. Failures of this machinery are passed to [handleFatalException].
 */
abstract class ResumableTask<T>(
    @JvmField var mode: Int
) : SchedulerTask() {
    
    /**
     * This is called once per run, while the coroutine's thread context is installed and before
     * the way of resuming is chosen.
     */
    abstract fun takeState(): Any?

    open fun takeException(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    /**
     * The cast is unchecked because of generic erasure, so a wrong type fails later, where the
     * value is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    open fun <T> getSuccessfulResult(state:  Any?): T =
         state as T


    /**
     * run casts this to DispatchedContinuation, and any other type throws there; that throwable is
     * then handled as a fatal exception.
     */
    abstract val delegate:  Continuation<T>


    /**
     * This runs only when a cancellable resume finds the job inactive. It runs before the
     * continuation is resumed with the job's cancellation exception, so the state that will not be
     * delivered can be dealt with.
     */
    abstract fun cancelResult(  value: Any?,  cause: Throwable?)


    /**
     * If both arguments are non-null, the afterTask failure is added as suppressed to the run
     * failure, and the run failure becomes the cause. If only afterTask failed, its throwable is
     * the cause, and if both are null nothing is reported.
     */
    @OptIn(InternalCoroutinesApi::class)
    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception == null && finallyException == null) return
        if (exception != null && finallyException != null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError(
            "Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!
        )
        handleCoroutineException(delegate.context, reason)
    }

    @Suppress("UNCHECKED_CAST")
    final override fun run() {
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val dispatched = delegate as DispatchedContinuation<T>
            val continuation = dispatched.continuation
            val countOrElement = dispatched.countOrElement
            val context = continuation.context
            // When the context has no thread-context elements, oldValue is NO_THREAD_ELEMENTS, and
            // no undispatched completion is looked up.
            val oldValue = updateThreadContext(context, countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                updateUndispatchedCompletion(continuation, context, oldValue)
            } else {
                null
            }
            try {
                val jobContext = continuation.context
                val state = takeState()
                val exception = takeException(state)
                // A job is only looked up when the task resumes cancellably without an exception.
                val job = if (exception == null && isCancellableMode(mode)) jobContext[Job] else null
                // A cancelled job takes precedence, so the continuation receives the cancellation
                // exception even when the state holds a result.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelResult(state, cause)
                    continuation.resumeWith(Result.failure(cause))
                } else if (exception != null) {
                    continuation.resumeWith(Result.failure(exception))
                } else {
                    continuation.resumeWith(Result.success(getSuccessfulResult(state)))
                }
            } finally {
                // The old context is restored unless an undispatched completion exists and reports
                // that it will clear the context itself.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            // runCatching stops an afterTask failure from escaping the finally block, so it can be
            // combined with any earlier fatal exception.
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

}
