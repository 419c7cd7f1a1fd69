package unnamed

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.overlay.view.FloatingContainer
import com.lorrovia.overlay.view.menu.MenuView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.accessibilityOn
import testing.closeWindows
import testing.waitFor
import testing.windows
import testing.AppRunner

// The bubble, the local broadcasts and the event bus are process-wide objects that keep the first
// application they see: a package of its own gives this class a sandbox (class loader) of its own,
// so they start anew with this test's application.
@RunWith(AppRunner::class)
@Config(instrumentedPackages = ["sandbox.j17"])
class FloatingOverlayTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // The bubble's windows are closed after the test.
    @After
    fun tearDown() = closeWindows(app)

    /** J17: the open broadcast shows the bubble; a tap opens the menu; Back closes it; a menu item goes through the hub. */
    @Test
    fun j17_bubbleMenuBackAndHub() {
        // The accessibility service is on, as the bubble needs it.
        accessibilityOn(app)
        FloatingOverlayController.init(app)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
        val bubble = waitFor { windows(app).filterIsInstance<FloatingContainer>().firstOrNull() }
        assertNotNull(bubble)
        assertEquals(FloatingStates.State.Static.Light, FloatingStates.currentState())
        // With no saved position, the bubble starts half way down the screen's edge.
        val y = (bubble.layoutParams as WindowManager.LayoutParams).y
        assertTrue(y > 0)
        assertEquals(app.centeredPosition.y, y)

        bubble.performClick()
        val menu = waitFor { windows(app).filterIsInstance<MenuView>().firstOrNull() }
        assertNotNull(menu)
        assertEquals(FloatingStates.State.Menu, FloatingStates.currentState())

        // Back in the menu leaves it and returns the bubble to its light state.
        menu.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(windows(app).filterIsInstance<MenuView>().firstOrNull())
        assertEquals(FloatingStates.State.Static.Light, FloatingStates.currentState())

        // The dictionary item: the hub opens the quick translate window.
        bubble.performClick()
        val again = waitFor { windows(app).filterIsInstance<MenuView>().firstOrNull() }
        again.findViewById<View>(R.id.ib_dict)!!.performClick()
        val started = waitFor { shadowOf(app).nextStartedActivity }
        assertNotNull(started)
    }
}
