/*
 * Robolectric tests of MainActivity as opened by deep links, driven through ActivityScenario with
 * a compose rule that only finds and waits on the launched activity's UI. Each test starts the
 * activity with a VIEW intent carrying the link, then checks which tab's text is displayed, how
 * back presses end the activity, or whether the chat's camera input view appears. Each scenario is
 * closed by its use block before the next launch, so only one MainActivity is on screen at a time.
 */
package com.lorrovia.translate.ui.main

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.lorrovia.dictionary.translate.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppRunner

@RunWith(AppRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The intent names MainActivity explicitly, so the link is delivered without intent
     * resolution; j17 checks resolution separately.
     */
    private fun launch(link: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(
            Intent(Intent.ACTION_VIEW, Uri.parse(link), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        )

    /** J3: the live and video links turn the pager to the LIVE tab, the mine link to ME; the chat link keeps CHAT. */
    @Test
    fun j3_deepLinkSelectsItsTab() {
        launch("endi://com.lorrovia.dictionary/live").use {
            compose.onNodeWithText("Live translate").assertIsDisplayed()
        }
        launch("endi://com.lorrovia.dictionary/video").use {
            compose.onNodeWithText("Live translate").assertIsDisplayed()
        }
        // A different scheme and host with a query parameter; the sign-in text is what shows that
        // this link reached the tab.
        launch("hitranslate://com.zaz.translate/mine?notification=true").use {
            compose.onNodeWithText("Tap to sign in with Google").assertIsDisplayed()
        }
        launch("endi://com.lorrovia.dictionary/chat").use {
            compose.onNodeWithText("Enter text or a question").assertIsDisplayed()
            // The negative check makes sure the chat link did not also turn the pager away from
            // CHAT.
            compose.onNodeWithText("Live translate").assertIsNotDisplayed()
        }
    }

    /** J3: the first back press only shows the exit hint; a second one within two seconds leaves. */
    @Test
    fun j3_backTwiceExits() {
        launch("endi://com.lorrovia.dictionary/chat").use { scenario ->
            compose.waitForIdle()
            // Pressing back through the dispatcher reaches the registered callbacks just as a
            // system back press would.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            // After one press the activity must still be running: that press only shows the hint.
            scenario.onActivity { assertFalse(it.isFinishing) }
            // The second press follows at once without advancing any clock, well within the
            // two-second window.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    /** J17: the floating menu's Scan link reaches MainActivity and opens the chat's camera input, again after closing it. */
    @Test
    fun j17_scanLinkOpensChatCamera() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val link = "endi://com.lorrovia.dictionary/chat?function=scan"
        val scan = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // The scan intent has no component, so this checks that the manifest's filters resolve the
        // link to MainActivity; a null from the safe calls fails the equality.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(scan, 0)?.activityInfo?.name)
        launch(link).use { scenario ->
            compose.waitUntil(10_000) { finishButton(scenario) != null }
            // Clicking the finish button closes the camera input, and the next wait requires its
            // view to be gone.
            scenario.onActivity { finishButton(scenario)!!.performClick() }
            compose.waitUntil(10_000) { finishButton(scenario) == null }
            // Delivering the same link to the running activity as a new intent must reopen the
            // camera input after it was closed.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, scan) }
            compose.waitUntil(10_000) { finishButton(scenario) != null }
        }
    }

    /**
     * Looks the view up on the main thread and returns it through the captured variable; returns
     * null when the current layout has no such view.
     */
    private fun finishButton(scenario: ActivityScenario<MainActivity>): View? {
        var view: View? = null
        scenario.onActivity { view = it.findViewById(R.id.iv_finish) }
        return view
    }
}
