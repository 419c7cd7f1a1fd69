package com.lorrovia.translate.ui.dictionary

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.room.HiDatabase
import com.lorrovia.dictionary.translate.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.server.AppServerStub
import testing.startServer
import testing.waitUntil
import unnamed.DictionaryViewModel
import unnamed.ServiceLocator2
import unnamed.TranslatorKind
import java.util.Locale
import testing.AppRunner

/** The dictionary result page: a word from the app server's dictionary, its actions, and retry. */
@RunWith(AppRunner::class)
@Config(application = Application::class)
class DictionaryResultTest {
    private lateinit var app: Application
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        server = startServer(app)
        // The device has a Spanish voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es"))
    }

    @After
    fun tearDown() = server.close()

    /** A fresh launcher activity: the pages are started from an activity, as their callers do. */
    private fun launcher(): Activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun open(launcher: Activity, start: (Activity) -> Unit): DictionaryTranslateResultActivity {
        start(launcher)
        val intent = shadowOf(launcher).nextStartedActivity
        return Robolectric.buildActivity(DictionaryTranslateResultActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun j8_wordPageFromServer_copySpeakShareFavourite() {
        // The chat's dictionary translation stores the server's entry in history.
        val viewModel = DictionaryViewModel(app)
        viewModel.translate(app, "cat", "en", "es", TranslatorKind.Dictionary, "module_dictionary")
        waitUntil { viewModel.historyResult.value?.status == 2 }
        val id = viewModel.historyResult.value!!.id

        // A history card opens the page by its id.
        val page = open(launcher()) { DictionaryTranslateResultActivity.launchByResultId(it, id) }
        waitUntil { page.text(R.id.source_text_view) == "cat" }
        assertEquals("gato", page.text(R.id.target_text))
        assertEquals("kitten/kitty/feline", page.text(R.id.synonyms_text))
        val definitions = page.text(R.id.eg_definitions_layout)
        assertTrue(definitions, definitions.startsWith("noun. \n\n1. a small animal with soft fur"))
        assertTrue(definitions, definitions.contains("1. The cat is on the book.\n1. El gato es on el libro.\n"))
        assertTrue(page.text(R.id.wiki_text).startsWith("The cat is a small domesticated"))

        // Copy the word.
        page.requireViewById<View>(R.id.source_copy_button).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("cat", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Speak the translation with the Spanish voice.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertNotNull(tts)
        // The speech engine reports that it started; the page then offers the Spanish voice.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { page.requireViewById<View>(R.id.target_play_button).visibility == View.VISIBLE }
        page.requireViewById<View>(R.id.target_play_button).performClick()
        waitUntil { shadowOf(tts).lastSpokenText == "gato" }
        assertEquals("es", shadowOf(tts).currentLanguage.language)

        // Share the translation.
        page.requireViewById<View>(R.id.share_button).performClick()
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("gato", share.getStringExtra(Intent.EXTRA_TEXT))

        // Favourite it, then take it back (HiDatabase's collect table).
        val favourite = page.requireViewById<View>(R.id.favorite_button)
        assertEquals(View.VISIBLE, favourite.visibility)
        val collects = HiDatabase.getDatabase(app).collectDao()
        favourite.performClick()
        waitUntil { runBlocking(Dispatchers.IO) { collects.getCollectByHistoryId(id) } != null }
        assertEquals("cat", runBlocking(Dispatchers.IO) { collects.getCollectByHistoryId(id) }!!.sourceText)
        favourite.performClick()
        waitUntil { runBlocking(Dispatchers.IO) { collects.getCollectByHistoryId(id) } == null }
    }

    @Test
    fun j8_networkErrorThenRetry() {
        // No network: a text page without its translation shows the error panel.
        server.close()
        val page = open(launcher()) {
            it.startActivity(DictionaryTranslateResultActivity.createIntent(it, "dog", null, "en", "es"))
        }
        shadowOf(Looper.getMainLooper()).idle()
        val panel = page.requireViewById<View>(R.id.net_stub)
        assertEquals(View.VISIBLE, panel.visibility)

        // Retry while the server is still unreachable: the panel comes back.
        page.requireViewById<View>(R.id.net_btn_retry_click).performClick()
        assertEquals(View.GONE, panel.visibility)
        waitUntil { panel.visibility == View.VISIBLE }
        assertEquals("", page.text(R.id.target_text))

        // The network is back: retry shows the word's entry.
        server = AppServerStub().useForApp()
        ServiceLocator2.initialize(app)
        page.requireViewById<View>(R.id.net_btn_retry_click).performClick()
        waitUntil { page.text(R.id.target_text) == "perro" }
        assertEquals(View.GONE, panel.visibility)
        assertEquals("dog", page.text(R.id.source_text_view))
        assertEquals("hound/puppy/canine", page.text(R.id.synonyms_text))
    }
}
