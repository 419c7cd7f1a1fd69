/*
 * Compose tests of the ME page in MainActivity, opened by the mine deep link on a fixed phone-size
 * screen. The pager composes every page, so helpers match only nodes whose x lies within the
 * screen width. The tests cover the sign-in failure path, the offline, notification and
 * lock-screen switches with the state they store, the link entries and the activities they start,
 * and WebActivity's script bridge. Robolectric shadows stand in for activity results, toasts and
 * the text-to-speech engine.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.lockscreen.isLockScreenEnabled
import com.lorrovia.translate.ui.main.MainActivity
import com.lorrovia.translate.ui.tool.isOfflinePriority
import com.lorrovia.translate.ui.tool.readNotificationState
import com.lorrovia.translate.ui.webview.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import testing.waitUntil
import testing.AppRunner

/**
 * The onScreen matcher's width bound is checked against this screen size.
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    /**
     * The empty rule starts no activity. Each test supplies one through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    // The mine link opens MainActivity on the ME tab.
    private fun launchMe(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse("hitranslate://com.zaz.translate/mine"), app, MainActivity::class.java)
        ).also { compose.waitForIdle() }

    // The pager composes every page; the ME page's nodes are the ones on screen.
    private val onScreen = SemanticsMatcher("on screen") { it.positionInRoot.x in 0f..app.resources.displayMetrics.widthPixels.toFloat() }
    /**
     * onNode fails when more than one node matches, so adding onScreen keeps a twin node on
     * another page from breaking the lookup.
     */
    private fun me(matcher: SemanticsMatcher) = compose.onNode(matcher and onScreen)

    /**
     * Matches the whole text, clicks it and waits for idle, so the click's effects are done before
     * the next assertion.
     */
    private fun tap(text: String) = me(hasText(text)).performClick().also { compose.waitForIdle() }

    /** J31: the avatar starts Google sign-in; sign-in can't complete here, so the failure snackbar shows. */
    @Test
    fun j31_signInFailureShowsSnackbar() {
        launchMe().use { scenario ->
            // The avatar: the clickable beside the sign-in line that is neither a switch nor has text.
            me(hasClickAction() and !isToggleable() and !hasText("", substring = true) and hasAnySibling(hasText("Tap to sign in with Google")))
                .performClick()
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertNotNull(request)
                // A cancelled result with no data is what makes the sign-in fail.
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            }
            compose.waitForIdle()
            me(hasText("Google sign-in failed")).assertExists()
        }
    }

    /** J33: offline first, notification (control notification cancelled and shown again), lock-screen words. */
    @Test
    fun j33_switches() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        launchMe().use {
            val offline = app.isOfflinePriority()
            // The switch is labelled with its current state. For example, with offline first on,
            // the test taps "ON" and expects the setting to become false.
            tap(if (offline) "ON" else "OFF")
            // The setting is written on the IO dispatcher.
            waitUntil { app.isOfflinePriority() != offline }
            assertNotEquals(offline, app.isOfflinePriority())

            val lock = app.isLockScreenEnabled()
            // The notification setting starts on here.
            assertTrue(app.readNotificationState())
            // Notification above lock-screen words.
            val (notification, lockScreen) = compose.onAllNodes(isToggleable() and onScreen).fetchSemanticsNodes()
                .sortedBy { it.positionInRoot.y }.map { n -> SemanticsMatcher("switch") { it.id == n.id } }
            // Sorting by y and destructuring take the top two on-screen switches; fewer than two
            // would throw. Matching by semantics id finds the same node again after recomposition.
            compose.onNode(notification).performClick()
            compose.waitForIdle()
            assertEquals(false, app.readNotificationState())
            // Turning the setting off cancels the control notification, and turning it back on
            // posts it again.
            assertNull(notifications.getNotification(NotificationHelper.NOTIFICATION_ID_CTRL))
            compose.onNode(notification).performClick()
            compose.waitForIdle()
            assertTrue(app.readNotificationState())
            assertNotNull(notifications.getNotification(NotificationHelper.NOTIFICATION_ID_CTRL))

            compose.onNode(lockScreen).performClick()
            compose.waitForIdle()
            // The lock-screen switch flips whatever value it started with.
            assertEquals(!lock, app.isLockScreenEnabled())
        }
    }

    /** J34: privacy page, share, rate and the update check. */
    @Test
    fun j34_pages() {
        launchMe().use {
            tap("Data and privacy")
            // Each tap's started activity is taken off the queue in order, so every check sees
            // only its own entry's start.
            val next = shadowOf(app).nextStartedActivity
            assertEquals(WebActivity::class.java.name, next.component?.className)
            // The web page gets the entry's label as its title.
            assertEquals("Data and privacy", next.getStringExtra("title"))

            tap("Share the app")
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)

            tap("Rate us")
            // The rate entry opens the store URL built from this app's package name.
            assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)

            // Remote config has no newer app_version: the app is up to date.
            tap("Check for updates")
            // The toast text must equal the update_new string resource.
            assertEquals(app.getString(R.string.update_new), ShadowToast.getTextOfLatestToast())
        }
    }

    /** J34: the privacy page's "AndroidMessage" bridge speaks a text and closes the page. */
    @Test
    fun j34_privacyPageBridge() {
        // setup() takes the activity through create, start and resume, so its binding and WebView
        // exist before the bridge is read.
        val page = Robolectric.buildActivity(
            WebActivity::class.java,
            Intent(app, WebActivity::class.java).putExtra("url", "https://policy.example/privacy-policy.html")
        ).setup().get()
        // The object registered under this name is called by reflection, by method name and
        // argument types, as a page script would call it.
        val bridge = shadowOf(page.binding.webView).getJavascriptInterface("AndroidMessage")
        bridge.javaClass.getMethod("tts", String::class.java).invoke(bridge, "hello")
        // The engine reports that it started.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The assertion after this shows that the text passed to tts is spoken once the engine
        // reports SUCCESS.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello", shadowOf(tts).lastSpokenText)
        bridge.javaClass.getMethod("back").invoke(bridge)
        // The bridge's back call finishes the page.
        assertTrue(page.isFinishing)
    }
}
