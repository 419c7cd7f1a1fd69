package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The main screen's work outside Compose: the in-app tab-direction broadcast goes to the shared
 * view model while the activity lives, and the notification permission is asked once the pager
 * shows.
 */
class MainLogicManager(private val activity: ComponentActivity) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ViewModelProvider(activity)[SharedViewModel::class.java].handleIntent(intent)
        }
    }

    fun start() {
        val manager = LocalBroadcastManager.getInstance(activity.applicationContext)
        manager.registerReceiver(receiver, IntentFilter(ACTION_TAB_DIRECTION))
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                manager.unregisterReceiver(receiver)
            }
        })
    }

    fun onPagerScreenShown() {
        NotificationPermission.request(activity)
    }

    companion object {
        // Sent by Context.broadcastTabDirection.
        const val ACTION_TAB_DIRECTION = "ACTION_TAB_DIRECTION"
    }
}
