package unnamed

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.delay

/**
 * Takes a screenshot through the held screen-capture grant.
 */
class ScreenCapturer {
    /**
     * Null without a grant, or when no frame arrives within about two seconds.
     */
    suspend fun capture(context: Context): Bitmap? {
        if (!ProjectionState.hasPermission()) return null
        // Lets a closing consent screen leave the display before the frame is taken.
        delay(FIRST_FRAME_DELAY_MS)
        repeat(ATTEMPTS) {
            ProjectionHelper.latestFrame()?.let { return it }
            delay(RETRY_DELAY_MS)
        }
        return null
    }

    private companion object {
        const val FIRST_FRAME_DELAY_MS = 300L
        const val RETRY_DELAY_MS = 100L
        const val ATTEMPTS = 20
    }
}
