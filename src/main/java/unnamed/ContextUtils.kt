/*
 * Extension helpers on Context and Activity that read night mode and orientation, style the status
 * bar, and launch screens. One launches a deep link to a translation result with a store-page
 * fallback; the other opens MultiTranslateActivity with parcelable nodes and the current
 * orientation. The ContextUtils object repeats these as plain calls that take the context or
 * activity as their first argument.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import com.lorrovia.media.projection.ui.MultiTranslateActivity
import com.lorrovia.media.projection.ui.MultiViewItem

fun Context.isDarkMode(): Boolean {
    // Masking uiMode keeps only the night bits, so other mode bits, such as the UI type, do not
    // affect the result.
    return (resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

fun Context.isPortrait(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}

/**
 * dark = true asks for dark status-bar icons, the look used over a light background.
 * setStatusBarLight passes its light flag straight through.
 */
fun Activity.setStatusBarStyle(dark: Boolean, showHideStatusBar: Boolean) {
    val window = window ?: return
    val decorView = window.decorView
    // Unless showHideStatusBar is true, content is laid out under a transparent status bar, so
    // layouts must leave room for it themselves.
    if (!showHideStatusBar) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }
    // If the first call yields null, the fallback adds the light-status-bar flag when dark is
    // true and clears it otherwise.
    ViewCompat.getWindowInsetsController(decorView)?.let { it.isAppearanceLightStatusBars = dark } ?: run {
        if (dark) {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

/**
 * Lays the activity over the whole screen, status bar included.
 */
fun Activity.fullScreen() {
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
}

fun Context.openTranslateResult(text: String, from: String, to: String, translate: String) {
    try {
        // Only text and translate are encoded; from and to go in raw, so they must not contain
        // characters such as & or #. For example, text "a b&c" becomes a%20b%26c.
        val text = Uri.encode(text)
        val translate = Uri.encode(translate)
        val uri = Uri.parse("exampleapp://translator.example/translate_result?text=$text&from=$from&to=$to&translate=$translate")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: Exception) {
        // This runs when no activity handles the link. The fallback opens this app's own store
        // page, and if that fails too, the error is only printed.
        e.printStackTrace()
        try {
            startActivity(Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("market://details?id=$packageName")
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun Context.startMultiTranslate(
    nodes: ArrayList<MultiViewItem>,
    isCropStatusBar: Boolean = false,
    isAccessibilityFrom: Boolean = false
) {
    startActivity(Intent(this, MultiTranslateActivity::class.java).apply {
        // As parcelables: the result screen reads them with getParcelableArrayListExtra.
        putParcelableArrayListExtra("nodes", nodes)
        putExtra("isCropStatusBar", isCropStatusBar)
        putExtra("is_accessibility_from", isAccessibilityFrom)
        // Orientation is read from the calling context at launch time, not from the new activity.
        putExtra("orientation_portrait", this@startMultiTranslate.isPortrait())
        // This flag is needed when the context is not an Activity, such as a service, because such
        // a context cannot start an activity without a new task.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    })
}

/**
 * The helpers above called as ContextUtils.x(context, ...).
 */
object ContextUtils {
    fun isDarkMode(context: Context) = context.isDarkMode()

    fun isPortrait(context: Context) = context.isPortrait()

    fun isNetworkAvailable(context: Context) = context.isNetworkConnected

    fun setStatusBarLight(activity: Activity, light: Boolean, showHideStatusBar: Boolean) =
        activity.setStatusBarStyle(light, showHideStatusBar)

    fun copyToClipboard(context: Context, label: CharSequence, text: CharSequence) =
        context.copyToClipboard(label, text)

    fun openInTranslator(context: Context, text: String, from: String, to: String, translate: String) =
        context.openTranslateResult(text, from, to, translate)

    fun startMultiTranslate(context: Context, nodes: ArrayList<MultiViewItem>, isCropStatusBar: Boolean = false,
                            isAccessibilityFrom: Boolean = false) =
        context.startMultiTranslate(nodes, isCropStatusBar, isAccessibilityFrom)
}
