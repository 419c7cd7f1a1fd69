package unnamed

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.translate.lockscreen.isLockScreenEnabled
import com.lorrovia.translate.ui.main.MainActivity
import com.lorrovia.translate.ui.tool.isOfflinePriority
import com.lorrovia.translate.ui.tool.readNotificationState
import com.lorrovia.translate.ui.webview.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()

    // Opens MainActivity and taps the last cell of the tab bar (ME).
    private fun launchMe(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse("endi://com.lorrovia.dictionary/chat"), app, MainActivity::class.java)
        )
        compose.waitForIdle()
        val cells = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val bottom = cells.maxOf { it.boundsInRoot.bottom }
        val me = cells.filter { it.boundsInRoot.bottom == bottom }.maxBy { it.boundsInRoot.left }
        compose.onNode(SemanticsMatcher("ME tab") { it.id == me.id }).performClick()
        compose.waitForIdle()
        return scenario
    }

    private fun switchOf(title: String) =
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState) and hasAnySibling(hasText(title)))

    /** J31: the avatar starts Google sign-in; sign-in can't complete here, so the failure snackbar shows. */
    @Test
    fun j31_signInFailureShowsSnackbar() {
        launchMe().use { scenario ->
            compose.onNode(hasClickAction() and hasAnySibling(hasText("Tap to sign in with Google"))).performClick()
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertNotNull(request)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            }
            compose.waitForIdle()
            compose.onNodeWithText("Google sign-in failed").assertExists()
        }
    }

    /** J33: offline first, notification (control notification cancelled and shown again), lock-screen words. */
    @Test
    fun j33_switches() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        launchMe().use {
            val offline = app.isOfflinePriority()
            compose.onNodeWithText(if (offline) "ON" else "OFF").performClick()
            compose.waitForIdle()
            Thread.sleep(200)
            compose.waitForIdle()
            assertNotEquals(offline, app.isOfflinePriority())

            assertTrue(app.readNotificationState())
            switchOf("Notification").performClick()
            compose.waitForIdle()
            assertFalse(app.readNotificationState())
            assertNull(notifications.getNotification(NotificationHelper.NOTIFICATION_ID_CTRL))
            switchOf("Notification").performClick()
            compose.waitForIdle()
            assertTrue(app.readNotificationState())
            assertNotNull(notifications.getNotification(NotificationHelper.NOTIFICATION_ID_CTRL))

            val lock = app.isLockScreenEnabled()
            switchOf("Lock screen words").performClick()
            compose.waitForIdle()
            assertEquals(!lock, app.isLockScreenEnabled())
        }
    }

    /** J34: privacy page, share, rate and the update check. */
    @Test
    fun j34_pages() {
        launchMe().use {
            compose.onNodeWithText("Data and privacy").performClick()
            var next = shadowOf(app as android.app.Application).nextStartedActivity
            assertEquals(WebActivity::class.java.name, next.component?.className)
            assertEquals("Data and privacy", next.getStringExtra("title"))

            compose.onNodeWithText("Share the app").performClick()
            next = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, next.action)

            compose.onNodeWithText("Rate us").performClick()
            next = shadowOf(app).nextStartedActivity
            assertEquals("market://details?id=${app.packageName}", next.dataString)

            // Remote config has no newer app_version: the app is up to date.
            compose.onNodeWithText("Check for updates").performClick()
            compose.waitForIdle()
            assertEquals(app.getString(R.string.update_new), ShadowToast.getTextOfLatestToast())
        }
    }

    /** J34: the privacy page's "AndroidMessage" bridge speaks a text and closes the page. */
    @Test
    fun j34_privacyPageBridge() {
        val page = Robolectric.buildActivity(
            WebActivity::class.java,
            Intent(app, WebActivity::class.java).putExtra("url", "https://policy.example/privacy-policy.html").putExtra("title", "Data and privacy")
        ).setup().get()
        val bridge = shadowOf(page.binding.webView).getJavascriptInterface("AndroidMessage")
        bridge.javaClass.getMethod("tts", String::class.java).invoke(bridge, "hello")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        bridge.javaClass.getMethod("back").invoke(bridge)
        assertTrue(page.isFinishing)
    }
}
