/*
 * Holds the helpers behind a floating overlay icon: they build window layout parameters, compute
 * and persist the icon's on-screen position, store visibility and the float on/off switch in
 * shared preferences, and send local broadcasts that open or close the overlay. Position flows
 * from centeredPosition into preferences through savePosition, and getFloatingPosition reads it
 * back, falling back to the centered point while either coordinate is unsaved. All preference
 * access goes through PreferenceHolder.preferences, the state these functions share. The
 * FloatingWindowUtils object at the end exposes the same functions as plain members.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.view.WindowManager.LayoutParams.TYPE_PHONE
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.dictionary.translate.R
import kotlinx.coroutines.withContext

fun Context.sendCloseFloatingBroadcast() {
    // Uses the application context so the LocalBroadcastManager singleton is looked up from a
    // long-lived context and not from a short-lived one.
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_CLOSE"))
}

val Context.sizeDp64Px: Int
    get() = resources.getDimension(R.dimen.dp64).toInt()

val Context.centeredPosition: Point
    get() {
        val result = Point()

        // Both branches use the full screen height, so the navigation-bar check does not change
        // the result.
        val y = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isNavBarVisible(this)) {
            getScreenHeight(this)
        } else {
            getScreenHeight(this)
        }

        // Puts the icon at the left edge and vertically centred for its own height. For example, a
        // screen height of 2000 and a dimension of 168 px give y = (2000 − 168) / 2 = 916.
        result.set(0, (y - sizeDp64Px) / 2)
        return result
    }

val Context.iconSizePx: Int get() = resources.getDimension(R.dimen.dp64).toInt()

/**
 * A getter, so each read builds a new LayoutParams that the caller can change freely. The
 * three-argument constructor takes the type, flags and format.
 */
val windowParams: WindowManager.LayoutParams
    get() {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TYPE_APPLICATION_OVERLAY else TYPE_PHONE

        @SuppressLint("WrongConstant")
        val params = WindowManager.LayoutParams(
                type,
                FLAG_NOT_FOCUSABLE or FLAG_LAYOUT_IN_SCREEN or FLAG_NOT_TOUCH_MODAL or FLAG_WATCH_OUTSIDE_TOUCH or FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT,
        )
        // With START|TOP gravity, the x and y values are offsets from the top-start corner, which
        // is what the saved position uses.
        params.gravity = Gravity.START or Gravity.TOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Runs after the API P block, so on API R and later ALWAYS replaces SHORT_EDGES. Swapping
        // the two blocks would change that result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        // Replaces the TRANSLUCENT format given to the constructor.
        params.format = PixelFormat.RGBA_8888
        return params
    }

/**
 * Differs from windowParams in two ways: it has no FLAG_NOT_FOCUSABLE, so the window can take
 * focus, and it never sets the ALWAYS cutout mode.
 */
val plainWindowParams: WindowManager.LayoutParams
    get() {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) TYPE_APPLICATION_OVERLAY else TYPE_PHONE

        @SuppressLint("WrongConstant")
        val params = WindowManager.LayoutParams(
                type,
                FLAG_LAYOUT_IN_SCREEN or FLAG_NOT_TOUCH_MODAL or FLAG_WATCH_OUTSIDE_TOUCH or FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT,
        )
        params.gravity = Gravity.START or Gravity.TOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        params.format = PixelFormat.RGBA_8888
        return params
    }

/**
 * Returns the centered point after saving it, so the next getFloatingPosition call reads it from
 * preferences.
 */
fun Context.resetPosition() = this.centeredPosition.also { savePosition(it.x, it.y) }

fun Context.savePosition(x: Int, y: Int) {
    // Writes nothing while a monkey test is running, so the stored state stays as it was.
    if (ActivityManager.isUserAMonkey()) {
        return
    }
    // Two separate edits are each applied asynchronously. When preferences is null, neither
    // coordinate is written.
    PreferenceHolder.preferences?.edit()?.putInt("floating_init_x", x)?.apply()
    PreferenceHolder.preferences?.edit()?.putInt("floating_init_y", y)?.apply()
}

fun Context.saveVisible(visible: Boolean) {
    if (ActivityManager.isUserAMonkey()) {
        return
    }
    PreferenceHolder.preferences?.edit()?.putBoolean("floating_visible", visible)?.apply()
}

fun isFloatSettingOpen(): Boolean {
    // Requires PreferenceHolder.preferences to be set. A null value makes the cast to Boolean
    // throw. The default is true when the key was never saved.
    return PreferenceHolder.preferences?.getBoolean("_KEY_OPEN_FLOAT_SETTING", true) as Boolean
}

fun saveFloatSetting(open: Boolean) {
    PreferenceHolder.preferences?.edit()?.putBoolean("_KEY_OPEN_FLOAT_SETTING", open)?.apply()
}

suspend fun isAppInForeground(c: Context): Boolean {
    val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val rt = am.runningAppProcesses
    // Only the loop runs on the background dispatcher. The service lookup and the process list are
    // fetched on the caller's dispatcher.
    return withContext(DispatcherProvider.background()) {
        if (rt != null) {
            for (rap in rt) {
                // Matches only the process whose name equals the package name. A null list returns
                // false.
                if (rap.processName == c.packageName && rap.importance == IMPORTANCE_FOREGROUND) {
                    return@withContext true
                }
            }
        }
        false
    }
}

fun Context.isOverlayFeatureEnabled(): Boolean {
    // Ignores the receiver and depends only on whether the controller's container is attached.
    return FloatingOverlayController.isContainerAttached()
}

fun getFloatingPosition(): Point {
    var x = PreferenceHolder.preferences?.getInt("floating_init_x", -1) as Int
    var y = PreferenceHolder.preferences?.getInt("floating_init_y", -1) as Int
    // -1 marks a missing coordinate, so a saved -1 is also treated as unset. The centered fallback
    // is returned but not saved.
    if (x == -1 || y == -1) {
        val point = FloatingOverlayController.mApplication.centeredPosition
        x = point.x
        y = point.y
    }
    return Point(x, y)
}

fun Context.sendBroadcastOpenFloatingWindow(): Boolean {
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
    // Always returns false after sending the broadcast.
    return false
}

fun Context.sendBroadcastOpenFloatingClipboard() {
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD"))
}

/**
 * The object form the overlay code calls; each member is one of the functions above.
 */
object FloatingWindowUtils {
    // Sent to show the drag guide over the live tab.
    const val ACTION_SHOW_GUIDE = "com.talpa.overlay.BROADCAST_ACTION_SHOW_GUIDE"

    fun createFakeWindowParams(): WindowManager.LayoutParams = windowParams

    fun createPlainOverlayLayoutParams(): WindowManager.LayoutParams = plainWindowParams

    /**
     * The package-qualified name is needed here. An unqualified call would resolve to this member
     * and recurse.
     */
    suspend fun isAppInForeground(context: Context): Boolean = unnamed.isAppInForeground(context)

    fun saveFloatingVisible(context: Context, visible: Boolean) = context.saveVisible(visible)

    fun loadFloatingPosition(): Point = getFloatingPosition()

    /**
     * Returns the same saved or centered point as loadFloatingPosition.
     */
    fun getScreenRect(): Point = getFloatingPosition()

    fun isFloatSettingOpen(): Boolean = unnamed.isFloatSettingOpen()

    fun saveFloatSetting(open: Boolean) = unnamed.saveFloatSetting(open)

    /**
     * A null context gives false.
     */
    fun isOverlayFeatureEnabled(context: Context?): Boolean = context?.isOverlayFeatureEnabled() ?: false

    fun sendFloatingOpenBroadcast(context: Context): Boolean = context.sendBroadcastOpenFloatingWindow()

    fun sendFloatingClipboardBroadcast(context: Context) = context.sendBroadcastOpenFloatingClipboard()
}
