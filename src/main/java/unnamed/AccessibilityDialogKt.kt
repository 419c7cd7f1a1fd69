/*
 * Builds and shows dialogs that either lead the user through a consent step toward the
 * accessibility settings or send them to a billing screen. Both dialog functions accept an
 * Activity or any other Context. With a non-Activity context they need the overlay permission and
 * show the dialog as an overlay window on the application context. The stored
 * "user_accept_consent" flag decides whether the consent layout or the plain settings layout
 * appears, and DialogFlags is true while either dialog is on screen. Accepting consent, or
 * pressing the plain layout's button, calls openAccessGuide.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.guide.AccessGuideActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Opens the accessibility settings and, shortly after, shows the guide screen on top of them.
fun openAccessGuide(context: Context) {
    try {
        // The coroutine is launched before the settings screen is started, so it is suspended in
        // delay when that screen opens and the guide arrives 400 ms later on top of it.
        MainScope().launch(DispatcherProvider.main()) {
            delay(400)
            context.applicationContext?.let {
                val intent = Intent(it, AccessGuideActivity::class.java).apply {
                    setAction("ACTION_ACCESS_GUIDE")
                    // The application context is not an Activity, so starting an Activity from it
                    // requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                it.startActivity(intent)
            }
        }
        context.startActivity(context.createAccessibilityIntent())
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(
            context.applicationContext,
            R.string.open_access_permission_failed,
            Toast.LENGTH_LONG
        ).show()
    }
}

// A dialog shown without an Activity is an overlay window, which needs the overlay permission.
fun checkAccessibilityEnabled(context: Context): Boolean = Settings.canDrawOverlays(context)

suspend fun showAccessibilitySettingDialog(context: Context): Boolean {
    var ctx = context
    val isActivity = context is Activity
    if (isActivity) {
        ctx = context
    } else {
        // Without an Activity the dialog can only be an overlay window, so the function returns
        // false without showing anything when the overlay permission is missing.
        if (!checkAccessibilityEnabled(context)) return false
        ctx = context.applicationContext
    }

    val appPrefs = AppPrefs.get(context)
    val userHasAccepted: Boolean = appPrefs.getBoolean("user_accept_consent", false)
    // The consent flag picks the layout: true shows the plain settings dialog, and false (the
    // default when the flag was never stored) shows the consent dialog.
    val dialog = if (userHasAccepted) {
        AlertDialog.Builder(ctx, R.style.AccessibilityServiceDialog)
            .setView(R.layout.layout_accessibility_setting_dialog).apply {
                setOnDismissListener { dialog: DialogInterface? -> }
            }.create()
    } else {
        // The show event for the consent dialog is tracked on the IO dispatcher before the dialog
        // is built.
        withContext(DispatcherProvider.io()) {
            FloatSwitchTracker.track(ctx, "AS_UserConsent_dialog_show")
        }

        AlertDialog.Builder(ctx, R.style.AccessibilityServiceDialog)
            .setView(R.layout.accessibility_user_consent).apply {
                setOnDismissListener { dialog: DialogInterface? -> }
            }.create()
    }
    // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY, and older releases use
    // TYPE_PHONE.
    val dialogType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    if (!isActivity) dialog.window?.setType(dialogType)
    dialog.setOnShowListener { dialog: DialogInterface? ->
        Analytics4.logEvent(context, "AS_show_accessibility_service_dialog")
        DialogFlags.setShowing(context, true)
    }
    // Setting this listener replaces the empty one given to the builder, so DialogFlags is cleared
    // on every dismissal, including dismissals from the button handlers.
    dialog.setOnDismissListener { dialog: DialogInterface? ->
        DialogFlags.setShowing(context, false)
    }
    try {
        dialog.show()
        // Buttons are looked up only after show(), because the custom layout's views are not in
        // the dialog until it is shown.
        if (!userHasAccepted) {
            dialog.findViewById<Button>(R.id.deny)?.setOnClickListener {
                dialog.dismiss()
                // Denying stores false, so the next call shows the consent dialog again.
                appPrefs.edit()
                    .putBoolean("user_accept_consent", false).apply()
                FloatSwitchTracker.track(context, "AS_UserConsent_dialog_click_deny")
            }
            dialog.findViewById<Button>(R.id.accept)?.setOnClickListener {
                dialog.dismiss()
                // Accepting stores true, so later calls skip the consent layout and show the plain
                // settings dialog.
                appPrefs.edit().putBoolean(
                    "user_accept_consent",
                    true
                ).apply()
                openAccessGuide(context)
                FloatSwitchTracker.track(context, "AS_UserConsent_dialog_click_accept")
            }
        } else {
            dialog.findViewById<Button>(R.id.button1)?.setOnClickListener {
                dialog.dismiss()
                openAccessGuide(context)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
    // True only means the dialog was shown, not that the user accepted.
    return true
}

// Shows the dialog that leads to the billing screen.
suspend fun showChargeDialog(context: Context): Boolean {
    var ctx = context
    val isActivity = context is Activity
    if (isActivity) {
        ctx = context
    } else {
        if (!checkAccessibilityEnabled(context)) return false
        ctx = context.applicationContext
    }
    val appPrefs = AppPrefs.get(context)
    val userHasAccepted: Boolean =
        appPrefs.getBoolean("user_accept_consent", false)
    val dialog = AlertDialog.Builder(ctx, R.style.AccessibilityServiceDialog)
        .setView(R.layout.layout_go_subscription_dialog).apply {
            setOnDismissListener { dialog: DialogInterface? -> }
        }.create()

    val dialogType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    // As in the settings dialog, only a non-Activity context turns this dialog into an overlay
    // window.
    if (!isActivity) dialog.window?.setType(dialogType)
    dialog.setOnShowListener { dialog: DialogInterface? ->
        Analytics4.logEvent(context, "AS_show_accessibility_service_dialog")
        DialogFlags.setShowing(context, true)
    }
    dialog.setOnDismissListener { dialog: DialogInterface? ->
        DialogFlags.setShowing(context, false)
    }
    try {
        dialog.show()
        dialog.findViewById<Button>(R.id.button1)?.setOnClickListener {
            dialog.dismiss()
            // The billing screen is reached through an implicit intent by action name. The
            // new-task flag allows starting it from a non-Activity context.
            Intent("com.talpa.billing.MAIN").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.let {
                context.startActivity(it)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
    return true
}
