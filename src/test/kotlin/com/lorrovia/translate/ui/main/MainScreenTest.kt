package com.lorrovia.translate.ui.main

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
        launch("hitranslate://com.zaz.translate/mine?notification=true").use {
            compose.onNodeWithText("Tap to sign in with Google").assertIsDisplayed()
        }
        launch("endi://com.lorrovia.dictionary/chat").use {
            compose.onNodeWithText("Enter text or a question").assertIsDisplayed()
            compose.onNodeWithText("Live translate").assertIsNotDisplayed()
        }
    }

    /** J3: the first back press only shows the exit hint; a second one within two seconds leaves. */
    @Test
    fun j3_backTwiceExits() {
        launch("endi://com.lorrovia.dictionary/chat").use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            scenario.onActivity { assertFalse(it.isFinishing) }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
