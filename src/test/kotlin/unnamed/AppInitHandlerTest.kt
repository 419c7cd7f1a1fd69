package unnamed

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.service.AccessService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.waitUntil
import testing.AppRunner

// J45: app init (under the app's own App) and the use counters.
@RunWith(AppRunner::class)
class AppInitHandlerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun j45_appInit_delayedBroadcast_useCounter() {
        // App's start made the AppInitHandler; five seconds later it asks for the notification.
        var opened = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                opened = true
            }
        }, IntentFilter("BROADCAST_ACTION_OPEN_NOTIFICATION"))
        idle(1)
        assertFalse(opened)
        idle(5)
        assertTrue(opened)

        // A screen translation started from the floating menu counts one use (counter 3).
        AccessService.startMultiNodes(app)
        // The start day is stored after the count.
        waitUntil { runBlocking { TranslateStats.readStartDayAt3(app) } > 0L }
        assertEquals(1, runBlocking { TranslateStats.readUseTimesAt3(app) })
    }
}
