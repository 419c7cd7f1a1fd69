package unnamed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.translate.ui.dashboard.language.SheetActivity
import com.lorrovia.translate.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import testing.closeWindows
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val opens = mutableListOf<Intent>()

    @Before
    fun setUp() {
        // The floating switch was left off last time (the holder may keep an earlier test's store).
        PreferenceHolder.preferences = PreferenceManager.getDefaultSharedPreferences(app)
        PreferenceHolder.preferences!!.edit().putBoolean("_KEY_OPEN_FLOAT_SETTING", false).commit()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { opens += intent }
        }, IntentFilter("com.talpa.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
    }

    // The bubble and cards live in a process-wide object: their windows are closed after each test.
    @After
    fun tearDown() = closeWindows(app)

    // The tab's view model belongs to the nav entry, not the activity: the switch is read once its
    // load, which posts the overlay state before storing the first-run flag, is done.
    private fun awaitLoaded() {
        compose.waitUntil(5000) { PreferenceHolder.preferences!!.getBoolean("isShowFirstPermissionDialog", false) }
        compose.waitForIdle()
    }

    private fun launchLive(): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(Intent.ACTION_VIEW, Uri.parse("endi://com.lorrovia.dictionary/live"), app, MainActivity::class.java)
    )

    // The ME tab is composed beside it: the LIVE switch is the one next to "how to use".
    private fun floatSwitch() = compose.onNode(isToggleable() and hasAnySibling(hasText(app.getString(R.string.how_to_use))))

    /** J16: with the overlay permission, the floating switch turns the bubble on at once. */
    @Test
    fun j16_switchOn_withOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true)
        launchLive().use {
            awaitLoaded()
            floatSwitch().assertIsOff().performClick()
            compose.waitForIdle()
            floatSwitch().assertIsOn()
            assertTrue(isFloatSettingOpen())
            assertEquals(1, opens.size)
            // With the permission revoked since, the switch still turns the bubble off.
            ShadowSettings.setCanDrawOverlays(false)
            floatSwitch().performClick()
            compose.waitForIdle()
            floatSwitch().assertIsOff()
            assertFalse(isFloatSettingOpen())
        }
    }

    /** J16: without it, the permission sheet opens on the first visit and on the switch; back with the permission, the bubble turns on. */
    @Test
    fun j16_switchOn_withoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        launchLive().use { scenario ->
            awaitLoaded()
            // The first open without the permission offers its sheet by itself, once.
            scenario.onActivity { assertEquals(SheetActivity.ACTION_PERMISSION, shadowOf(it).nextStartedActivityForResult.intent.action) }
            floatSwitch().assertIsOff().performClick()
            compose.waitForIdle()
            assertTrue(opens.isEmpty())
            scenario.onActivity { activity ->
                val sheet = shadowOf(activity).nextStartedActivityForResult
                assertEquals(SheetActivity::class.java.name, sheet.intent.component?.className)
                assertEquals(SheetActivity.ACTION_PERMISSION, sheet.intent.action)
                ShadowSettings.setCanDrawOverlays(true)
                shadowOf(activity).receiveResult(sheet.intent, Activity.RESULT_OK, Intent())
            }
            compose.waitForIdle()
            floatSwitch().assertIsOn()
            assertTrue(isFloatSettingOpen())
            assertEquals(1, opens.size)
        }
    }
}
