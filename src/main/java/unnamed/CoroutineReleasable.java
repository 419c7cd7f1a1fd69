package unnamed;

import kotlin.coroutines.Continuation;

/**
 * Release can be done two ways: a blocking call that may throw, or a suspending call that takes a
 * Continuation.
 */
public interface CoroutineReleasable extends JobHandle {
    Object release() throws Throwable;

    Object suspendRelease(Continuation continuation);
}
