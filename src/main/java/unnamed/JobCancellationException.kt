/*
 * A cancellation exception tied to a job. It equals another with the same message, job and cause,
 * and it carries no stack trace.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class JobCancellationException(
    message: String?,
    cause: Throwable?,
    @Transient val job: Job
) : CancellationException(message) {

    init {
        // The superclass constructor takes only the message, so the cause is attached here.
        cause?.let { initCause(it) }
    }
    override fun equals(other: Any?): Boolean =
        other === this ||
                other is JobCancellationException && other.message == this.message
                && other.job == this.job && other.cause == this.cause

    // No stack trace is captured for this exception.
    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray()
        return this
    }

    override fun hashCode(): Int =
        (message!!.hashCode() * 31 + job.hashCode()) * 31 + (cause?.hashCode() ?: 0)

    override fun toString(): String =
        super.toString() + "; job=$job"
}
