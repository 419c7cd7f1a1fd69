/*
 * Prepares and shows a non-focusable overlay window for a menu view. createMenuLayoutParams picks
 * the overlay window type by API level and sets a translucent, bottom-centred base. attachMenuView
 * then makes those params full-width and wrap-height, anchors them to the bottom with a margin,
 * and adds the view or updates its layout if it is already attached.
 */
package unnamed

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.lorrovia.dictionary.translate.R

fun WindowManager.LayoutParams.attachMenuView(menuView: View) {
    width = ViewGroup.LayoutParams.MATCH_PARENT
    height = ViewGroup.LayoutParams.WRAP_CONTENT
    // Replaces BOTTOM | CENTER_HORIZONTAL from createMenuLayoutParams; with MATCH_PARENT width,
    // horizontal centring would have no effect anyway.
    gravity = android.view.Gravity.BOTTOM
    x = 0
    // With bottom gravity, y lifts the window up from the bottom edge by this dimension.
    y = menuView.context.resources.getDimensionPixelOffset(R.dimen.gt_float_bottom_margin)
    val windowManager =
        menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    try {
        // Choosing add or update by attachment state lets this be called repeatedly without adding
        // the same view twice.
        if (!menuView.isAttachedToWindow) {
            windowManager.addView(menuView, this)
        } else {
            windowManager.updateViewLayout(menuView, this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun createMenuLayoutParams(): WindowManager.LayoutParams {
    // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26; older versions use
    // TYPE_PHONE.
    val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    // Not focusable, so key input keeps going to the windows beneath the menu.
    val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    return WindowManager.LayoutParams(
        windowType,
        flags,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the window may extend into short-edge display cutouts.
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Overrides the TRANSLUCENT format passed to the constructor.
        format = PixelFormat.RGBA_8888
    }
}
