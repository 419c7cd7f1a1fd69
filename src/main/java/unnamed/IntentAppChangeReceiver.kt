package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Hears the accessibility service's foreground-package changes: when one of the watched packages
 * (FloatingOverlayController.setPackageNames) comes to the front, the shown bubble lights up.
 */
class IntentAppChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val packageName = intent?.getCharSequenceExtra("extra_package_name")?.toString() ?: return
        if (packageName in FloatingOverlayController.getPackageNamesSet() &&
            FloatingOverlayController.isContainerAttached()
        ) {
            FloatingStates.send(110)
        }
    }

    companion object {
        fun register(context: Context) {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                IntentAppChangeReceiver(),
                IntentFilter("com.lorrovia.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED")
            )
        }
    }
}
