package unnamed

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.view.Surface
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Screen and broadcast helpers of the floating menu. */
object MenuUtils {

    /** Free translate-all uses a day. */
    private const val FREE_TRANS_ALL_PER_DAY = 3

    private fun screenSize(context: Context): Point {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val bounds = wm.currentWindowMetrics.bounds
        return Point(bounds.width(), bounds.height())
    }

    fun screenWidth(context: Context): Int = screenSize(context).x

    fun screenHeight(context: Context): Int = screenSize(context).y

    fun getScreenWidth(context: Context): Int = screenWidth(context)

    fun getScreenHeight(context: Context): Int = screenHeight(context)

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** True when the display is turned by 90 or 270 degrees. */
    fun isRotated(context: Context): Boolean {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        val rotation = wm.defaultDisplay.rotation
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
    }

    fun sendAction(manager: LocalBroadcastManager, action: String) {
        manager.sendBroadcast(Intent(action))
    }

    fun sendBroadcast(manager: LocalBroadcastManager, action: String) {
        manager.sendBroadcast(Intent(action))
    }

    /**
     * Counts today's translate-all uses in the overlay preferences: once the free uses of the day
     * are spent, the limit is reached and the use is not counted.
     */
    fun isTimeLimitReached(context: Context): Boolean {
        // A subscriber has no daily limit.
        if (SubscriptionChecker.isSubscribed()) return false
        val prefs = context.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE)
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val key = "trans_all_count_$day"
        val count = prefs.getInt(key, 0)
        if (count >= FREE_TRANS_ALL_PER_DAY) return true
        prefs.edit().putInt(key, count + 1).apply()
        return false
    }
}
