package com.lorrovia.translate.ui.main

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.nl.languageid.internal.LanguageIdRegistrar
import stubs.mlkit.TextLanguageIdRegistrar
import stubs.mlkit.TranslateRegistrar
import stubs.server.AppServerStub
import unnamed.ServiceLocator2
import unnamed.AppState
import unnamed.PreferenceHolder
import unnamed.TranslatorKind

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
// Still failing at the end of session 2: J7's copy leaves the clipboard empty, J5 finds two
// history rows for its question, and J6 passes alone but not in the whole suite (state kept across tests). Move back into ChatTest once they pass.
class ChatPendingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: Application
    private lateinit var server: AppServerStub

    // The chat's send button is the screen's one button.
    private val sendButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        server = AppServerStub().useForApp()
        // App built the server's service at its start, before the setting pointed here.
        ServiceLocator2.initialize(app)
        // What the manifest's MlKitInitProvider does, with the stand-in registrars (ML Kit's context is static).
        MlKitContext::class.java.declaredFields
            .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == MlKitContext::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
        MlKitContext.initializeIfNeeded(
            app,
            listOf(CommonComponentRegistrar(), LanguageIdRegistrar(), TextLanguageIdRegistrar(), TranslateRegistrar())
        )
        // What the Firebase init provider does in the app: remote config values are read while translating.
        FirebaseApp.initializeApp(app)?.setDataCollectionDefaultEnabled(false)
        // The history database and the preference holder are kept in statics that outlive each test's application.
        HiDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        PreferenceHolder.preferences = null
        PreferenceHolder.init(app)
        // A returning user: the hand guide and the offline model offer have been seen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(AppState.KEY_HAND_GUIDE_SHOWN, true)
            .putBoolean("chat_offline_language_offer", false)
            .commit()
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
            send("hola mundo")
            waitForText("hello world")
            compose.onNodeWithText("hello world").assertIsDisplayed()
            val row = history().single { it.sourceText == "hola mundo" }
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
            scenario.onActivity { activity ->
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                assertEquals("猫", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
            }

            compose.onNodeWithContentDescription("Share").performClick()
            scenario.onActivity { activity ->
                val chooser = started(activity).first()
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals("猫", send.getStringExtra(Intent.EXTRA_TEXT))
            }

            compose.onNodeWithContentDescription("Speak").performClick()
            compose.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            compose.waitForIdle()
            val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
            assertEquals("猫", shadowOf(tts).lastSpokenText)
        }
    }

    /** J6: an example chip saves its prepared answer to history and the list shows it. */
    @Test
    fun j6_exampleChipSavesItsAnswer() {
        launch().use {
            compose.onNodeWithText("Explain quantum computing in simple terms").performClick()
            compose.waitUntil(20_000) { history().any { it.sourceText == "Explain quantum computing in simple terms" } }
            waitForText("Quantum computing is a type of computing")
            compose.onNodeWithText("Quantum computing is a type of computing", substring = true).assertIsDisplayed()
            val row = history().single { it.sourceText == "Explain quantum computing in simple terms" }
            assertEquals(TranslatorKind.Gpt, row.msgType)
        }
    }

}
