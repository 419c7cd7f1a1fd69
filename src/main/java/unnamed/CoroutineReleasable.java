/*
 * Job that can also be released, either directly or by suspending.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.Job;

public interface CoroutineReleasable extends Job {
    Object release() throws Throwable;

    Object suspendRelease(Continuation continuation);
}
