/*
 * Helpers that open system settings screens, the in-app access and overlay guides and the privacy
 * page, copy text, run delayed work on the main thread, send an in-process tab broadcast and check
 * for a newer version. Each settings opener pairs with a guide: it starts the settings screen and,
 * through postDelayed2, opens the matching guide 600 ms later over it. The settings launchers and
 * openPrivacyPolicy catch exceptions and report them by toast, stack trace or a false result.
 */
package unnamed

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.guide.AccessGuideActivity
import com.lorrovia.translate.ui.privacy.PrivacyActivity

/**
 * The toast appears only when copyTextToClipboard reports success.
 */
fun Context.copyToClipboard(text: CharSequence) {
    if (copyTextToClipboard(text = text)) {
        Toast.makeText(applicationContext, R.string.copied_toast, Toast.LENGTH_LONG).show()
    }

}


/**
 * A null target is a no-op, and null data, action or type on this intent leave the target's own
 * values in place.
 */
fun Intent.copyIntentExtras(target: Intent?) {
    if (target == null) {
        return
    }

    // 复制 Data
    this.data?.let {
        target.data = it
    }

    // 复制 Action
    this.action?.let {
        target.action = it
    }

    // 复制 Type
    this.type?.let {
        // setDataAndType sets both at once because setType alone clears the data copied above,
        // just as setData clears the type.
        target.setDataAndType(target.data, it)
    }

    // 复制 Extras Bundle
    // 注意：Intent.putExtras() 是增量添加，不会覆盖目标 Intent 中
    // 已存在的其他不相关的 Extras。
    target.putExtras(this)
}

/**
 * Runs block on the main thread after delay ms, whatever thread calls it; a new Handler is made
 * each time and nothing is returned, so the block cannot be cancelled.
 */
fun postDelayed2(delay: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({
        block.invoke()
    }, delay)
}

/**
 * NEW_TASK lets any Context start it; this app's service component, flattened as package/class, is
 * passed under ':settings:fragment_args_key' both directly and inside a bundle.
 */
fun Context.createAccessibilityIntent(): Intent {
    val intent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    val serviceName =
        ComponentName(this.packageName, com.lorrovia.dictionary.service.AccessService::class.java.name).flattenToString()
    val bundle = Bundle().apply { putString(":settings:fragment_args_key", serviceName) }

    intent.putExtra(":settings:fragment_args_key", serviceName)
    intent.putExtra(":settings:show_fragment_args", bundle)

    return intent
}

/**
 * The wrapper and the extension would both compile to a static method taking a Context and
 * returning an Intent, so JvmName gives the wrapper its own JVM name; the later wrappers use it
 * the same way.
 */
@JvmName("createAccessibilityIntentFor")
fun createAccessibilityIntent(context: Context): Intent = context.createAccessibilityIntent()

fun Context.logIf(canLog: Boolean, tag: String, message: String) {
    if (canLog) {
        AppLogger.log(tag, message)
    }
}

/**
 * onActivityResult receives requestCode once the user comes back from settings, and the access
 * guide opens 600 ms after the start.
 */
fun ComponentActivity.openAccessibilitySettings(requestCode: Int) {
    try {
        // For a result with the caller's code; in a new task the result would come back (cancelled) at once.
        startActivityForResult(this.createAccessibilityIntent().apply { removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, requestCode)
        postDelayed2(600) {
            this.openAccessGuide()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(applicationContext, R.string.open_access_permission_failed, Toast.LENGTH_LONG)
            .show()
    }
}

@JvmName("openAccessibilitySettingsOf")
fun openAccessibilitySettings(activity: ComponentActivity, requestCode: Int) =
    activity.openAccessibilitySettings(requestCode)

/**
 * The guide is posted before settings start and gets no result code. With no activity, settings
 * are not opened, but the posted guide still runs if the fragment has a context.
 */
fun Fragment.openAccessibilitySettingsFromFragment(requestCode: Int) {
    try {
        postDelayed2(600) {
            val context = this.activity ?: this.context ?: return@postDelayed2
            context.openAccessGuide()
        }
        startActivity(this.activity?.createAccessibilityIntent() ?: return)
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(requireContext(), R.string.open_access_permission_failed, Toast.LENGTH_LONG)
            .show()
    }
}

/**
 * True only means launch did not throw; the outcome arrives in the launcher's callback.
 */
fun Activity.openAppDetailsSettings(launcher: ActivityResultLauncher<Intent>): Boolean {
    val uri: Uri = Uri.fromParts("package", packageName, null)
    val settingsIntent = Intent(
        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        uri
    )
    return try {
        launcher.launch(settingsIntent)
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

/**
 * NO_HISTORY keeps the overlay settings screen off the back stack once left. The guide is posted
 * only on API 30 and above, so SDK 29 opens settings alone.
 */
fun Activity.requestOverlayPermission(overlayPermissionLauncher: ActivityResultLauncher<Intent>): Boolean {
    val packageUri = Uri.fromParts("package", this.packageName, null)
    val apiVersion = Build.VERSION.SDK_INT
    val intent =
        Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
    // 检查是否有必要显示引导
    if (apiVersion >= Build.VERSION_CODES.R) {
        postDelayed2(600) {
            this.openOverlayGuide()
        }
    }
    return try {
        overlayPermissionLauncher.launch(intent)
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

fun Activity.openPrivacyPolicy() {
    try {
        startActivity(
            Intent(
                this,
                PrivacyActivity::class.java
            )
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


/**
 * The intent carries NEW_TASK in every case; only the action differs from openOverlayGuide.
 */
fun Context.openAccessGuide() {
    val intent = Intent(this, AccessGuideActivity::class.java)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("ACTION_ACCESS_GUIDE")
    startActivity(intent)
}

fun Context.openOverlayGuide() {
    val intent = Intent(this, AccessGuideActivity::class.java)
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("ACTION_OVERLAY_GUIDE")
    startActivity(intent)
}


/**
 * Only the extras of the given intent are copied into a new ACTION_TAB_DIRECTION intent;
 * LocalBroadcastManager delivers it within this process, and a null intent sends it without
 * extras.
 */
fun Context.broadcastTabDirection(intent: Intent?) {
    val localManager = LocalBroadcastManager.getInstance(applicationContext)
    val intent = Intent("ACTION_TAB_DIRECTION").apply {
        if (intent != null) {
            putExtras(intent)
        }
    }
        .setPackage(this.packageName)
        .setAction("ACTION_TAB_DIRECTION")
    localManager.sendBroadcast(intent)
}

/**
 * The analytics event is logged before the network check. Example: configured 'app_version' 120
 * against installed versionCode 118 opens the store page, while 118 or lower shows the up-to-date
 * toast.
 */
fun Context.checkForUpdate() {
    val appContext = this.applicationContext
    Analytics.logEvent(this, "SE_setting_update")
    val lastVersion = "app_version".getConfigLong()
    val currentVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode

    if (!appContext.isNetworkConnected) {
        Toast.makeText(appContext, R.string.feedback_no_network, Toast.LENGTH_SHORT).show()
        return
    }

    if (lastVersion > currentVersion) {
        Toast.makeText(appContext, R.string.checking_update, Toast.LENGTH_SHORT).show()
        val packageName = appContext.packageName
        AppStoreNavigator.openStorePage(this, packageName)
    } else {
        Toast.makeText(appContext, R.string.update_new, Toast.LENGTH_SHORT).show()
    }
}

@JvmName("checkForUpdateOf")
fun checkForUpdate(context: Context) = context.checkForUpdate()
