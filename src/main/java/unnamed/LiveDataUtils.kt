package unnamed

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * Sets a MutableLiveData from any thread: at once on the main thread, else posted to it.
 */
object LiveDataUtils {
    @Suppress("UNCHECKED_CAST")
    fun <T> set(liveData: MutableLiveData<T>, value: T?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.value = value as T
        } else {
            liveData.postValue(value as T)
        }
    }

    fun <T> update(liveData: MutableLiveData<T>, value: T?) = set(liveData, value)
}

/** Sets the value from any thread (see LiveDataUtils.set). */
fun <T> MutableLiveData<T>.setValueSafely(value: T?) = LiveDataUtils.set(this, value)
