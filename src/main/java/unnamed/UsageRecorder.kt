package unnamed

import android.content.Context

/**
 * Counts the uses of the quick translate window (use counter 6, the one the ME tab shows as the
 * total).
 */
object UsageRecorder {
    suspend fun record(context: Context) = TranslateStats.incrementUseTimes(context, 6)
}
