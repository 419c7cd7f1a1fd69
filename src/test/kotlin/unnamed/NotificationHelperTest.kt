/*
 * Robolectric test of the control notification, shown and cancelled by local broadcasts after the
 * overlay broadcast handler is initialized on a plain Application. The test reads the notification
 * by NotificationHelper's id from the shadow NotificationManager. It polls for the shown
 * notification but only drains the main looper before checking the cancel.
 */
package unnamed

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.waitFor
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class NotificationHelperTest {
    /** J24: the hub's open broadcast shows the control notification; its close broadcast cancels it. */
    @Test
    fun j24_controlNotificationShownAndCancelled() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // The notification permission is granted before anything tries to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        OverlayBroadcastHandler.initializeApp(app)
        shadowOf(Looper.getMainLooper()).idle()

        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("BROADCAST_ACTION_OPEN_NOTIFICATION"))
        // The hub asks the bubble whether it is ready on the io dispatcher first.
        val shown = waitFor { manager.getNotification(NotificationHelper.NOTIFICATION_ID_CTRL) }
        assertNotNull(shown)
        // The shown notification must carry a custom layout, in either its normal or its big
        // content view.
        assertNotNull(shown.contentView ?: shown.bigContentView)

        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("BROADCAST_ACTION_CLOSE_NOTIFICATION"))
        // Only the main looper is drained here, unlike the polling on the open path, so the cancel
        // is expected without a background hop.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(manager.getNotification(NotificationHelper.NOTIFICATION_ID_CTRL))
    }
}
