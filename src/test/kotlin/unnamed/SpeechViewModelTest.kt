package unnamed

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import com.lorrovia.translate.lib.middle.language.LanguageBean
import org.robolectric.shadows.ShadowAudioRecord
import stubs.server.AppServerStub
import testing.restartMlKit
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeechViewModelTest {
    private lateinit var app: Application
    private lateinit var viewModel: SpeechViewModel

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        restartMlKit(app)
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

    // J28: with long speech allowed for both languages, the microphone streams to the recognizer
    // server; stopping ends the session and its (here silent, so empty) list comes back.
    @Test
    fun j28_longSpeechStreamsToRecognizerServer() {
        AppServerStub().useForApp().use {
            PreferenceHolder.preferences = null
            PreferenceHolder.init(app)
            SpeechLanguageStore.saveLanguages(app, listOf(LanguageBean("fr", null), LanguageBean("de", null)))
            // A microphone hearing silence, 100 ms a read.
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(100)
                    return size
                }
            })
            viewModel.startEngine(app, "fr", "de")
            runCatching { waitFor(500) { null } }
            viewModel.stopEngine(app)
            waitFor { viewModel.candidates.value }
            assertEquals(emptyList<Any>(), viewModel.candidates.value)
        }
    }
}
