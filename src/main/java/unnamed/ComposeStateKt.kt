/*
 * Factories for Compose snapshot state holding Int, Long, Float or generic values, plus a lazily
 * chosen frame clock and an error logger with a fixed tag. Each factory returns a Parcelable
 * implementation. The generic one passes the given SnapshotMutationPolicy, which decides whether a
 * write counts as a change.
 */
package unnamed

import android.os.Looper
import android.util.Log
import androidx.compose.runtime.DefaultChoreographerFrameClock
import androidx.compose.runtime.MonotonicFrameClock

/** Choreographer clock when a main looper exists, otherwise the fallback clock. */
@JvmField
val MainFrameClock: Lazy<MonotonicFrameClock> = lazy {
    // Evaluated once, on the first access of the Lazy, so the chosen clock stays fixed for the
    // process.
    if (Looper.getMainLooper() != null) {
        DefaultChoreographerFrameClock
    } else {
        androidx.compose.runtime.e.a_4
    }
}

internal fun logComposeError(message: String, throwable: Throwable) {
    Log.e("ComposeInternal", message, throwable)
}

fun createIntState(value: Int): MutableIntState {
    return androidx.compose.runtime.ParcelableSnapshotMutableIntState(value)
}

fun createLongState(value: Long): MutableLongState {
    return androidx.compose.runtime.ParcelableSnapshotMutableLongState(value)
}

fun createFloatState(value: Float): MutableFloatState {
    return androidx.compose.runtime.ParcelableSnapshotMutableFloatState(value)
}

fun <T> createState(value: T, policy: SnapshotMutationPolicy<T>): MutableState<T> {
    return androidx.compose.runtime.ParcelableSnapshotMutableState(value, policy)
}
