/*
 * Robolectric tests for OverlayTranslateFlutterActivity, launched with string extras while a stub
 * app server runs for each test. Clipboard launches translate on start, and their results appear
 * in target_text and in HiDatabase history rows, where status 1 marks a failed attempt. The
 * float-window tests type into input_edit and fire IME_ACTION_DONE. A blank input must produce no
 * request. The last test switches SettingsViewModel to the second language as source before
 * typing, then checks the stored direction.
 */
package com.lorrovia.translate.ui.float_

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.room.HiDatabase
import com.lorrovia.dictionary.translate.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import stubs.server.AppServerStub
import testing.startServer
import testing.waitFor
import testing.waitUntil
import unnamed.DictionaryViewModel
import unnamed.SettingsViewModel
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class OverlayTranslateTest {
    /**
     * Set at construction; JUnit makes a new instance for each test, so each test reads the
     * current application.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        server = startServer(app)
    }

    @After
    fun tearDown() = server.close()

    /**
     * Every extra is put as a String under the exact key given, such as sourceText or moduleType.
     * setup() drives the activity through create, start and resume.
     */
    private fun launch(vararg extras: Pair<String, String>) =
        Robolectric.buildActivity(
            OverlayTranslateFlutterActivity::class.java,
            Intent(app, OverlayTranslateFlutterActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }
        ).setup().get()

    @Test
    fun j14_clipboardText_isTranslated() {
        val activity = launch(
            // A phrase: the window translates through the app server's dictionary call.
            "sourceText" to "Hola amigo", "sourceLanguage" to "es", "targetLanguage" to "en",
            "moduleType" to "module_clipboard"
        )
        val target = activity.findViewById<TextView>(R.id.target_text)!!
        // The translation arrives asynchronously, so the test waits for any text before comparing
        // it.
        waitUntil { target.text.isNotEmpty() }
        assertEquals("Hola amigo", activity.findViewById<TextView>(R.id.source_text)!!.text.toString())
        assertEquals("Hello friend", target.text.toString())
    }

    @Test
    fun j14_unknownWords_showErrorAndRetry() {
        // The server knows no word of the text: the window shows its error panel.
        val activity = launch("sourceText" to "zzzz", "sourceLanguage" to "en", "targetLanguage" to "fr", "moduleType" to "module_clipboard")
        // The safe call with == true keeps the wait polling while the retry button is not yet in
        // the hierarchy.
        waitUntil { activity.findViewById<View>(R.id.net_btn_retry_click)?.isShown == true }
        // On failure target_text stays empty; no partial text is shown.
        assertTrue(activity.findViewById<TextView>(R.id.target_text)!!.text.isEmpty())
        // Retry asks the server again (a second failed history row); the panel shows again.
        activity.findViewById<View>(R.id.net_btn_retry_click)!!.performClick()
        val history = HiDatabase.getDatabase(app).historyDao()
        // The first attempt stored one failed row and the retry a second, so exactly two rows with
        // status 1 are expected for zzzz. The DAO is called on the IO dispatcher.
        waitUntil { runBlocking(Dispatchers.IO) { history.getAll() }.count { it.sourceText == "zzzz" && it.status == 1 } == 2 }
        // The panel shows again once the second request fails.
        waitUntil { activity.findViewById<View>(R.id.net_btn_retry_click)!!.isShown }
    }

    @Test
    fun j14_floatWindow_prefillsInput_andEmptyInputIsRefused() {
        // No languages are passed; only the text and the float-window module type are.
        val activity = launch("sourceText" to "hello", "moduleType" to "module_float_window")
        val input = activity.findViewById<android.widget.EditText>(R.id.input_edit)!!
        // The passed text reaches the input box.
        assertEquals("hello", input.text.toString())

        // Three spaces: blank after trimming, so the editor action must not send a request.
        input.setText("   ")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The lambda never yields a value, so waitFor runs to its 10 000 ms limit and runCatching
        // discards its outcome. This gives time for any request to have appeared.
        runCatching { waitFor(10_000) { null } }
        // No request was made for the blank text.
        val vm = ViewModelProvider(activity)[DictionaryViewModel::class.java]
        // ViewModelProvider on the activity returns the instance the activity stored, so a null
        // translateResult means no request reached it.
        assertNull(vm.translateResult().value)
        assertTrue(activity.findViewById<TextView>(R.id.target_text)!!.text.isEmpty())
    }

    // J14: typed with the second title language as source, the history row keeps the direction translated.
    @Test
    fun j14_floatWindow_secondLanguageAsSource_savesThatDirection() {
        val activity = launch("moduleType" to "module_float_window")
        // setFirstSource is run to completion before any text is typed, so the first request
        // already uses the second-to-first direction.
        runBlocking { ViewModelProvider(activity)[SettingsViewModel::class.java].setFirstSource(false) }
        val input = activity.findViewById<android.widget.EditText>(R.id.input_edit)!!
        input.setText("Hola amigo")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { activity.findViewById<TextView>(R.id.target_text)!!.text.isNotEmpty() }
        // An extra two seconds lets any later history writes for the same text land before the
        // rows are read.
        runCatching { waitFor(2_000) { null } }
        // Every row for this text counts, so a write in the other direction would add a second
        // distinct target and fail the check.
        val rows = runBlocking(Dispatchers.IO) { HiDatabase.getDatabase(app).historyDao().getAll() }.filter { it.sourceText == "Hola amigo" }
        // Second to first: the first title language, English, is the target of every row.
        assertEquals(listOf("en"), rows.map { it.targetLanguage }.distinct())
    }
}
