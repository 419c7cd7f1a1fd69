package unnamed

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.lorrovia.translate.App
import com.lorrovia.translate.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowDialog
import androidx.activity.ComponentDialog
import com.lorrovia.translate.lib.middle.language.LanguageBean
import org.robolectric.shadows.ShadowAudioRecord
import testing.returningUser
import testing.startServer
import testing.waitFor
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class SpeechViewModelTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: Application
    private lateinit var viewModel: SpeechViewModel

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        viewModel = SpeechViewModel(app)
    }

    private fun results(vararg texts: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts))
        putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, FloatArray(texts.size) { 0.9f })
    }

    // J28: the recognizer's results become the transcript (results) and the translation LiveData.
    @Test
    fun j28_recognizerResultsBecomeTranscriptAndTranslation() {
        viewModel.startEngine(app, "en", "fr")
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertEquals("en", shadowOf(recognizer).lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))

        shadowOf(recognizer).triggerOnResults(results("hello world"))
        waitFor { viewModel.translation.value }

        assertEquals("hello world", viewModel.translation.value?.second)
        assertEquals("en", viewModel.translation.value?.first)
        assertEquals(listOf("hello world"), viewModel.results.value?.map { it.second })
        viewModel.clearRecognition()
        assertEquals(null, viewModel.results.value)
    }

    // J28: an error retries on a new recognizer (the old one is destroyed), which then delivers.
    @Test
    fun j28_errorRetriesOnNewRecognizer() {
        viewModel.startListening(app, "en", "fr")
        shadowOf(Looper.getMainLooper()).idle()
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(first).triggerOnReadyForSpeech(Bundle())

        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)

        val second = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotSame(first, second)
        assertTrue(shadowOf(first).isDestroyed)
        assertNotNull(shadowOf(second).lastRecognizerIntent)
        shadowOf(second).triggerOnResults(results("good morning"))
        waitFor { viewModel.translation.value }
        assertEquals("good morning", viewModel.speechText().value?.second)
    }

    // J28: closing the chat's speech panel cancels listening: the recognizer is destroyed, so nothing it hears is sent.
    @Test
    @Config(application = App::class, qualifiers = "w411dp-h891dp")
    fun j28_closingTheSpeechPanelCancelsListening() {
        returningUser(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = "endi://com.lorrovia.dictionary/chat"
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(chat), app, MainActivity::class.java)).use { scenario ->
            compose.waitUntil(30_000) { compose.onAllNodesWithText("English").fetchSemanticsNodes().isNotEmpty() }
            val speechLink = Intent(Intent.ACTION_VIEW, Uri.parse("$chat?function=speech"))
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, speechLink) }
            compose.waitUntil(30_000) { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
            val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
            assertTrue(shadowOf(recognizer).isDestroyed)
        }
    }

    // J28: in the chat's speech input, with long speech allowed for a pair without English, the microphone streams a
    // spoken recording to the recognizer server over gRPC; Stop completes the call, and the transcript and its
    // translation show in the chat.
    @Test
    @Config(application = App::class, qualifiers = "w411dp-h891dp")
    fun j28_longSpeechInChatShowsTranscriptAndTranslation() {
        startServer(app).use {
            returningUser(app)
            // The chat and the speech's second language go from French to German.
            app.prependLanguage(listOf(7), "fr")
            app.prependLanguage(listOf(8, 4), "de")
            SpeechLanguageStore.storeLanguages(app, listOf(LanguageBean("fr", null), LanguageBean("de", null)))
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // "modern art" said by espeak-ng as 16 kHz 16-bit PCM, then a microphone hearing nothing.
            val speech = ProcessBuilder("sh", "-c", "espeak-ng -v en-us -s 130 --stdout 'modern art' | " +
                "sox -t wav - -t raw -r 16000 -e signed -b 16 -c 1 -").start().inputStream.readBytes()
            var at = 0
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(20)
                    val n = minOf(size, speech.size - at)
                    speech.copyInto(data, offset, at, at + n)
                    at += n
                    return n
                }
            })
            val chat = "endi://com.lorrovia.dictionary/chat"
            ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(chat), app, MainActivity::class.java)).use { scenario ->
                // The speech link comes once the chat has loaded its French source (English until then).
                compose.waitUntil(30_000) { compose.onAllNodesWithText("French").fetchSemanticsNodes().isNotEmpty() }
                val speechLink = Intent(Intent.ACTION_VIEW, Uri.parse("$chat?function=speech"))
                scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, speechLink) }
                compose.waitUntil(30_000) { at == speech.size }
                compose.onNodeWithContentDescription("Stop").performClick()
                // Debian's pocketsphinx hears "modern art"; the word list has art in French, kunst in German.
                compose.waitUntil(30_000) { compose.onAllNodesWithText("modern kunst").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("modern art").assertIsDisplayed()
            }
        }
    }
}
