package com.lorrovia.translate.ui.main

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lorrovia.dictionary.room.HiDatabase
import com.lorrovia.subscription.SubscriptionActivity
import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.dictionary.info.Data
import com.lorrovia.translate.ui.dictionary.info.DictionaryData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.server.AppServerStub
import testing.returningUser
import testing.screen
import testing.startServer
import unnamed.AppState
import unnamed.getLanguageKey
import unnamed.getLanguagePreferences
import unnamed.TranslatorKind
import testing.AppRunner

@RunWith(AppRunner::class)
// A phone-sized screen: on Robolectric's default small one the chat list's cards sit below the examples card.
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: Application
    private lateinit var server: AppServerStub

    // The chat's send button is the screen's one button.
    private val sendButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        server = startServer(app)
        returningUser(app)
    }

    @After
    fun tearDown() = server.close()

    private fun history(): List<DictionaryHistory> =
        runBlocking(Dispatchers.IO) { HiDatabase.getDatabase(app).historyDao().getAll() }

    private fun store(history: DictionaryHistory): Long =
        runBlocking(Dispatchers.IO) { HiDatabase.getDatabase(app).historyDao().insert(history) }

    // A finished dictionary result and a finished GPT reply, as the chat stores them.
    private fun storeCat() = store(
        DictionaryHistory(
            "cat", Gson().toJson(DictionaryData(1000, data = Data(word = "cat", source = "cat", translated = "猫"))),
            "en", "zh", msgType = TranslatorKind.Text, status = 2
        )
    )

    private fun storeGpt() = store(
        DictionaryHistory(
            "hola mundo",
            """{"id":"1","object":"chat.completion","created":1,"model":"gpt-4","choices":[{"index":0,"message":{"role":"assistant","content":"hello world"},"finish_reason":"stop"}]}""",
            msgType = TranslatorKind.Gpt, status = 2
        )
    )

    // What the activity has started since the last look, newest first.
    private fun started(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNode(sendButton).performClick()
    }

    /** J4: a phrase typed in the chat goes to the server's dictionary; the result card shows it; history keeps it. */
    @Test
    fun j4_textTranslateInChat() {
        // The chat's target language: Spanish.
        getLanguagePreferences(app).edit().putString(getLanguageKey(8), "es").commit()
        launch().use {
            send("thank you my friend")
            waitForText("gracias tú my amigo")
            compose.onAllNodesWithText("gracias tú my amigo").onFirst().assertIsDisplayed()
            val row = history().single { it.sourceText == "thank you my friend" }
            assertEquals(2, row.status)
            assertEquals(TranslatorKind.Text, row.msgType)
        }
    }

    /** J4: a new user's first chat offers the offline model; Cancel closes the offer. */
    @Test
    fun j4_offlineOfferCancelCloses() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chat_offline_language_offer", true).commit()
        launch().use {
            waitForText("Offline languages")
            compose.onNodeWithText("Cancel").performClick()
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty())
        }
    }

    /** J12: without a subscription the banner shows under the newest GPT reply; its tap opens the paywall. */
    @Test
    fun j12_subscribeBannerOpensPaywall() {
        storeGpt()
        storeGpt()
        launch().use { scenario ->
            waitForText("Start your free trial")
            // The newest reply is drawn lowest, next to the input row: the one banner sits below both replies.
            val replies = compose.onAllNodesWithText("hello world").fetchSemanticsNodes().map { it.boundsInRoot.top }
            val banner = compose.onNodeWithText("Start your free trial")
            assertTrue(replies.size == 2 && banner.fetchSemanticsNode().boundsInRoot.top > replies.max())
            banner.assertIsDisplayed().performClick()
            scenario.onActivity { activity ->
                assertTrue(started(activity).any { it.component?.className == SubscriptionActivity::class.java.name })
            }
        }
    }

    /** J9: a tap on a dictionary card opens its result by id; on a GPT card, the reply's text. */
    @Test
    fun j9_openHistoryItemAndResult() {
        val id = storeCat()
        storeGpt()
        launch().use { scenario ->
            waitForText("hello world")
            compose.onNodeWithText("cat").performClick()
            scenario.onActivity { activity ->
                val opened = started(activity).first()
                assertEquals(DictionaryTranslateResultActivity::class.java.name, opened.component?.className)
                assertEquals(id, opened.getLongExtra("key_result_id", -1))
            }
            compose.onNodeWithText("hello world").performClick()
            scenario.onActivity { activity ->
                val opened = started(activity).first()
                assertEquals(DictionaryTranslateResultActivity::class.java.name, opened.component?.className)
                assertEquals("hello world", opened.getStringExtra("KEY_TARGET_TEXT"))
            }
        }
    }

    /** J5: GPT mode (after the paywall answers OK): a question goes to the chat completion; its reply is a card. */
    @Test
    fun j5_gptQuestionGetsReplyCard() {
        launch().use { scenario ->
            compose.onNodeWithText("GPT-4", substring = true).performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(SubscriptionActivity::class.java.name, request.intent.component?.className)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
            }
            send("mundo hola")
            waitForText("world hello")
            compose.onNodeWithText("world hello").assertIsDisplayed()
            val row = history().single { it.sourceText == "mundo hola" }
            assertEquals(TranslatorKind.Gpt, row.msgType)
            assertEquals(2, row.status)
        }
    }

    /** J7: a result card's copy, share and speak act on its translation. */
    @Test
    fun j7_resultCardActions() {
        storeCat()
        launch().use { scenario ->
            waitForText("猫")
            compose.onNodeWithContentDescription("Copy").performClick()
            compose.waitForIdle()
            val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("猫", clipboard.primaryClip?.getItemAt(0)?.text?.toString())

            compose.onNodeWithContentDescription("Share").performClick()
            scenario.onActivity { activity ->
                val chooser = started(activity).first()
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals("猫", send.getStringExtra(Intent.EXTRA_TEXT))
            }

            compose.onNodeWithContentDescription("Speak").performClick()
            compose.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
            // The speech engine reports that it started; the first tap's text is then spoken.
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            compose.waitUntil(5_000) { shadowOf(tts).lastSpokenText == "猫" }
        }
    }

    /** J6: an example chip saves its prepared answer to history and the list shows it right after the tap. */
    @Test
    fun j6_exampleChipSavesItsAnswer() {
        // Stored cards fill more than the screen, so the examples card is reached by scrolling up.
        repeat(8) { storeCat() }
        launch().use {
            waitForText("猫")
            // The examples card is the chat list's last item, after the 8 cards (the list is the one drawn reversed).
            compose.onNode(SemanticsMatcher("chat list") { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.reverseScrolling == true })
                .performScrollToIndex(8)
            // The chip's own click action, without an injected touch; no other scrolling follows.
            compose.onNodeWithText("Explain quantum computing in simple terms").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(20_000) { history().any { it.sourceText == "Explain quantum computing in simple terms" } }
            waitForText("Quantum computing is a type of computing")
            compose.onNodeWithText("Quantum computing is a type of computing", substring = true).assertIsDisplayed()
            val row = history().single { it.sourceText == "Explain quantum computing in simple terms" }
            assertEquals(TranslatorKind.Gpt, row.msgType)
        }
    }

    /**
     * J6: a new user's hand guide darkens the chat but for a hole over the examples card; a finger's
     * tap on an example there sends it and ends the guide, for this start and the later ones.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun j6_handGuideShowsTheExamplesUntilOneIsTapped() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean(AppState.KEY_HAND_GUIDE_SHOWN, false).commit()
        // The screen's colour at a point; the top of the screen is outside the hole.
        fun pixel(scenario: ActivityScenario<MainActivity>, at: (Bitmap) -> Offset = { Offset(it.width / 2f, 5f) }): Int {
            var pixel = 0
            scenario.onActivity { screen(it).run { pixel = at(this).let { p -> getPixel(p.x.toInt(), p.y.toInt()) } } }
            return pixel
        }
        val example = "Explain quantum computing in simple terms"
        launch().use { scenario ->
            waitForText(example)
            val chip = compose.onNodeWithText(example)
            compose.waitUntil(10_000) {
                pixel(scenario) == Color.BLACK && pixel(scenario) { chip.fetchSemanticsNode().boundsInWindow.center } != Color.BLACK
            }
            chip.performTouchInput { click() }
            compose.waitUntil(10_000) { pixel(scenario) != Color.BLACK }
            assertTrue(prefs.getBoolean(AppState.KEY_HAND_GUIDE_SHOWN, false))
            waitForText("Quantum computing is a type of computing")
            assertTrue(history().any { it.sourceText == example })
        }
        launch().use { scenario ->
            waitForText(example)
            compose.waitForIdle()
            assertNotEquals(Color.BLACK, pixel(scenario))
        }
    }

}
