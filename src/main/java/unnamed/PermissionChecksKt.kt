package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.Fragment

// The permission checks under the names the permission sheet uses.

fun isAccessibilityServiceEnabled(context: Context): Boolean = AccessibilityChecker.isEnabled(context)

fun isOverlayPermissionGranted(context: Context): Boolean = OverlayChecker.isGranted(context)

/** Opens the system screen that grants drawing over other apps; the result comes back to the fragment. */
fun openOverlayPermissionSettings(fragment: Fragment, requestCode: Int) {
    val context = fragment.requireContext()
    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
    @Suppress("DEPRECATION")
    fragment.startActivityForResult(intent, requestCode)
}

/** Turns the floating bubble on. */
fun showFloatingWindow(context: Context) {
    context.sendBroadcastOpenFloatingWindow()
}
