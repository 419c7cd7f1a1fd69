/*
 * Drives the language picker activity in its two-sided form and in its single-list form, and the
 * prompt that offers an offline model download. Rows load and filter asynchronously, so each step
 * waits on the adapter's item count before reading rows, and names() then forces a layout to turn
 * adapter items into child views it can read. pick() carries one whole pass through the two-sided
 * sheet; afterwards the test checks through getLanguageList that the tapped language was stored
 * first for that side.
 */
package com.lorrovia.translate.language

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.translate.R
import androidx.appcompat.app.AppCompatActivity
import com.lorrovia.translate.ui.dashboard.language.SheetActivity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.waitUntil
import unnamed.getLanguageList
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class LanguageSheetTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
    }

    /**
     * Child views exist only for rows that fit the laid-out area, so the list is measured exactly
     * at 1080 by 20000 pixels to lay out every row of a filtered list; rows beyond that height
     * would be missing from the result.
     */
    private fun names(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(R.id.tv_language_name).text.toString() }
    }

    // Opens the sheet for one side, searches, and taps the first match; returns the closed sheet.
    private fun pick(languageType: Int, listId: Int, query: String, expected: String): Activity {
        val activity = Robolectric.buildActivity(SheetActivity::class.java, SheetActivity.createIntent(app, languageType, false)).setup().get()
        val root = activity.requireViewById<View>(R.id.sheet_container)
        val list = root.requireViewById<RecyclerView>(listId)
        assertEquals(View.VISIBLE, list.visibility)
        // More than 100 rows means the full language list has been bound; its count is kept to
        // tell when the search has narrowed it.
        waitUntil { (list.adapter?.itemCount ?: 0) > 100 }
        val all = list.adapter!!.itemCount

        root.requireViewById<EditText>(R.id.et_input).setText(query)
        // Filtering is asynchronous; the count dropping below the full size shows the query has
        // been applied.
        waitUntil { list.adapter!!.itemCount < all }
        val shown = names(list)
        // Matching ignores case, so "Germ" matches "German(Deutsch)"; every shown row must start
        // with the query, not merely contain it.
        assertTrue(shown.isNotEmpty() && shown.all { it.startsWith(query, true) })
        assertEquals(expected, shown.first())

        // The first row is the expected language checked just above.
        list.getChildAt(0).performClick()
        // The two-sided sheet closes some time after the tap, so the test waits for it.
        waitUntil { activity.isFinishing }
        return activity
    }

    @Test
    fun j11_languageSheet_pickSourceAndTarget_searchNarrowsList() {
        // Type 7 opens the chat's source side, type 8 its target side.
        pick(7, R.id.recycler_view_source, "Germ", "German(Deutsch)")
        // The picked code is first in the stored list for that side.
        assertEquals("de", getLanguageList(app, 7).first())
        val sheet = pick(8, R.id.recycler_view_target, "Fren", "French(français)")
        assertEquals("fr", getLanguageList(app, 8).first())
        // Only the target sheet's result is checked; it finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).resultCode)
    }

    @Test
    fun j11_singleLanguageSheet_returnsPickedLanguageAsData() {
        // The single form as TransWebFragment opens it: recent languages first, no confirm button.
        val intent = SheetActivity.buildSingleLanguageIntent(app, "", arrayListOf("fr", "de"), arrayListOf("es"))
        val activity = Robolectric.buildActivity(SheetActivity::class.java, intent).setup().get()
        val list = activity.requireViewById<RecyclerView>(R.id.recycler)
        waitUntil { list.adapter?.itemCount == 3 }
        assertEquals(listOf("Spanish(español)", "French(français)", "German(Deutsch)"), names(list))
        // A search narrows the recent languages too.
        activity.requireViewById<EditText>(R.id.search_edit).setText("Germ")
        // The search keeps only German of the three rows.
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(listOf("German(Deutsch)"), names(list))

        list.getChildAt(0).performClick()
        // Unlike the two-sided sheet, this form finishes within the click itself, so no wait is
        // needed.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The picked code comes back as the "data" string extra.
        assertEquals("de", shadowOf(activity).resultIntent.getStringExtra("data"))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun j11_offlineDownloadPrompt_cancelOrDownload() {
        // A bare AppCompatActivity is enough as the dialog's host.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val model = TranslateRemoteModel.Builder("it").build()
        // The dialog runs in a Deferred on the main dispatcher, so the test can answer it and then
        // read the Boolean result.
        fun ask() = CoroutineScope(Dispatchers.Main).async { showOfflineDownloadDialog(activity, listOf("it")) }

        // Back (cancel) answers false, so the caller doesn't wait for ever.
        var answer = ask()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().cancel()
        waitUntil { answer.isCompleted }
        assertFalse(answer.getCompleted())
        // Cancelling starts no download.
        assertFalse(RemoteModelManager.getInstance().isModelDownloaded(model).result)

        // Download answers true and fetches the model.
        answer = ask()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { answer.isCompleted }
        assertTrue(answer.getCompleted())
        // The model arrives after the answer, so its download is waited for separately.
        waitUntil { RemoteModelManager.getInstance().isModelDownloaded(model).result }
    }
}
