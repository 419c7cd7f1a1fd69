/*
 * Robolectric tests for FavoritesActivity, with data from HiDatabase and a stub app server started
 * for each test. The populated test creates the favourite through DictionaryViewModel: translate,
 * wait for status 2, toggleCollect, then wait for collectResult. It then opens the page, lays out
 * the RecyclerView by hand so a bound row exists, and follows a row tap into
 * DictionaryTranslateResultActivity. The empty test finds the empty message by its string resource
 * text, using a recursive view search.
 */
package com.lorrovia.translate.ui.favorites

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.AppServerStub
import testing.startServer
import testing.waitUntil
import unnamed.DictionaryViewModel
import unnamed.TranslatorKind
import testing.AppRunner

/** The favourites page: its list from HiDatabase, a row opening the result page, the empty view. */
@RunWith(AppRunner::class)
@Config(application = Application::class)
class FavoritesTest {
    private lateinit var app: Application
    /**
     * Reassigned in every setUp and closed in tearDown, so each test talks to its own stub.
     */
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // startServer takes the app context; the stub it returns is the one tearDown closes.
        server = startServer(app)
    }

    @After
    fun tearDown() = server.close()

    /** The settings screen's favourites entry starts the page with a plain intent. */
    private fun openFavorites(): FavoritesActivity =
        Robolectric.buildActivity(FavoritesActivity::class.java, Intent(app, FavoritesActivity::class.java)).setup().get()

    /**
     * Depth-first search that returns the first view, in child-index order, whose text equals the
     * given text exactly; it returns null when no view matches.
     */
    private fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        // firstNotNullOfOrNull stops at the first child subtree that yields a match.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    @Test
    fun j10_favouriteOpensResultPage() {
        // A word translated and starred on its result page (J8) is a favourite.
        val viewModel = DictionaryViewModel(app)
        // The stub server supplies the French entry, so the row later shows livre.
        viewModel.translate(app, "book", "en", "fr", TranslatorKind.Dictionary, "module_dictionary")
        // Status 2 is the value stored for a finished result, and toggleCollect needs the history
        // id that this status makes available.
        waitUntil { viewModel.historyResult.value?.status == 2 }
        val id = viewModel.historyResult.value!!.id
        // The test waits for collectResult before opening the page, so the favourites query
        // already sees the collect row.
        viewModel.toggleCollect(id)
        waitUntil { viewModel.collectResult.value != null }

        val favorites = openFavorites()
        val list = favorites.requireViewById<RecyclerView>(R.id.recycler_favorites)
        // The adapter fills asynchronously, so the test polls until it holds exactly the one
        // favourite.
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(View.VISIBLE, list.visibility)
        // The list is measured and laid out at exactly 1080 by 2000 so the adapter binds a row
        // that getChildAt(0) can return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        val row = list.getChildAt(0)
        assertEquals("book", row.requireViewById<TextView>(R.id.favorite_source_text).text.toString())
        assertEquals("livre", row.requireViewById<TextView>(R.id.favorite_target_text).text.toString())

        // Tapping it opens the word's result page by its history id.
        row.performClick()
        // The intent is captured inside the polling lambda, because each read of
        // nextStartedActivityForResult removes the entry it returns.
        lateinit var started: Intent
        waitUntil { shadowOf(favorites).nextStartedActivityForResult?.intent?.also { started = it } != null }
        assertEquals(DictionaryTranslateResultActivity::class.java.name, started.component?.className)
        // The result page is built from the captured intent. Its text fills asynchronously from
        // the history id, so the test waits for livre before checking the source.
        val page = Robolectric.buildActivity(DictionaryTranslateResultActivity::class.java, started).setup().get()
        waitUntil { page.requireViewById<TextView>(R.id.target_text).text.toString() == "livre" }
        assertEquals("book", page.requireViewById<TextView>(R.id.source_text_view).text.toString())
    }

    @Test
    fun j10_noFavouritesShowsEmptyView() {
        val favorites = openFavorites()
        // The empty message has no id used here, so it is looked up by its resolved string.
        val empty = favorites.getString(R.string.favorites_empty)
        // The empty view can appear after setup, so the search is repeated until it finds the
        // text.
        waitUntil { favorites.window.decorView.findText(empty) != null }
        assertEquals(View.VISIBLE, favorites.window.decorView.findText(empty)!!.visibility)
        // The list and the empty view are shown in turn: an empty list is GONE.
        assertEquals(View.GONE, favorites.requireViewById<View>(R.id.recycler_favorites).visibility)
        // Tapping the empty view closes the page with RESULT_OK.
        favorites.window.decorView.findText(empty)!!.performClick()
        assertTrue(favorites.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(favorites).resultCode)
    }
}
