/*
 * Wraps a StatusFlow as LiveData that re-emits every collected item; a ValueFlow also seeds its
 * current value right away, set directly on the main thread and posted otherwise.
 */
package unnamed

import androidx.lifecycle.LiveData
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun <T : Any> StatusFlow.toLiveData(context: CoroutineContext = EmptyCoroutineContext, timeoutInMs: Long = 5000L,): LiveData<T> {
  val liveData = LiveDataBuilder.build(context, timeoutInMs) { collect { emit(it) } }

  if (this is ValueFlow) {
    if (TaskExecutor.getInstance().isMainThread) {
      liveData.value = value
    } else {
      liveData.postValue(value)
    }
  }

  return liveData
}
