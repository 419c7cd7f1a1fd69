/*
 * Static entry points that forward each call unchanged to ScopeKt, except bindFutureCancellation,
 * which goes to FutureBinder. They cover creating scopes and jobs, and cancelling a job, a scope
 * or every job in a coroutine context. They also check for an active job and wait for a job to
 * finish. The Default variants pass an int mask and a marker object through, alongside the normal
 * arguments, without reading them.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public abstract class CoroutineScopeUtils {

    public static final JobHandle createScope(CoroutineContext coroutineContext) {
        return ScopeKt.createScope(coroutineContext);
    }

    public static final CompletableJobHandle createJob(JobHandle job) {
        return ScopeKt.createJob(job);
    }

    public static CompletableJobHandle createJobDefault(JobHandle job, int mask, Object marker) {
        return ScopeKt.createJobDefault(job, mask, marker);
    }

    public static final void cancelScope(JobHandle job, String str, Throwable th) {
        ScopeKt.cancelScope(job, str, th);
    }

    public static void cancelScopeDefault(JobHandle job, String str, Throwable th, int mask, Object marker) {
        ScopeKt.cancelScopeDefault(job, str, th, mask, marker);
    }

    public static final void cancelJobs(CoroutineContext coroutineContext) {
        ScopeKt.cancelJobs(coroutineContext);
    }

    public static final void cancelContext(CoroutineContext coroutineContext, CancellationException cancellationException) {
        ScopeKt.cancelContext(coroutineContext, cancellationException);
    }

    public static void cancelContextDefault(CoroutineContext coroutineContext, CancellationException cancellationException, int mask, Object marker) {
        ScopeKt.cancelContextDefault(coroutineContext, cancellationException, mask, marker);
    }

    public static final boolean hasActiveJob(CoroutineContext coroutineContext) {
        return ScopeKt.hasActiveJob(coroutineContext);
    }

    /**
     * Takes a Continuation as its last argument, the form in which Kotlin suspending calls appear
     * from Java; the returned Object comes straight from ScopeKt.
     */
    public static final Object awaitCompletion(JobHandle job, Continuation continuation) {
        return ScopeKt.awaitCompletion(job, continuation);
    }

    public static final void cancelAll(JobHandle job) {
        ScopeKt.cancelAll(job);
    }

    public static final void bindFutureCancellation(CancellableHandle handle, Future future) {
        FutureBinder.bind(handle, future);
    }
}
