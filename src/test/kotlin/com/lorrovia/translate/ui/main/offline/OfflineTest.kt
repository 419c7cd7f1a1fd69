/*
 * Robolectric tests of the offline language screen and of LanguageViewModel's download. setUp
 * gives the files directory a disk stat, and setWifi sets the active network's capabilities. The
 * network type decides which dialog a tap on a language row opens: the download dialog on Wi-Fi,
 * the network choice otherwise. row finds a row by its title after laying the list out, and
 * latestDialog reads the dialog that was shown last. The waitFor calls pump the main looper in 20
 * ms steps until a row or view is found, and throw an AssertionError after 30 s.
 */
package com.lorrovia.translate.ui.main.offline

import android.app.Application
import testing.waitFor
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import unnamed.LanguageViewModel
import unnamed.R
import com.google.mlkit.nl.translate.TranslateRemoteModel
import kotlinx.coroutines.runBlocking
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class OfflineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Registers 100,000 total, free and available blocks for filesDir, so storage queries on
        // that path report room.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
    }

    private fun setWifi(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Both cases keep the internet capability; only the transport changes, so no Wi-Fi means a
        // working cellular network, not being offline.
        shadowOf(caps).addTransportType(if (on) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun row(activity: OfflineManagerActivity, name: String): View? {
        val list = activity.requireViewById<RecyclerView>(R.id.offline_recycler_view)
        // Measure specs of 0 are unspecified, and the layout gives the list a 1080 by 4000 area;
        // only rows laid out within that area can be found by name.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_title)?.text == name }
    }

    /**
     * The safe cast yields null when no dialog was shown or the latest one is not an AlertDialog.
     */
    private fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** J32: on Wi-Fi, a language is downloaded through its dialog, then deleted. */
    @Test
    fun j32_downloadThenDelete() {
        setWifi(true)
        val activity = Robolectric.buildActivity(OfflineManagerActivity::class.java).setup().get()
        waitFor { row(activity, "Afrikaans") }.performClick()
        val download = latestDialog()!!
        // The download dialog is titled with the tapped language's name.
        assertEquals("Afrikaans", download.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        download.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Downloaded: the row now offers the delete icon.
        val delete = waitFor {
            // The state icon becomes clickable only once the language is downloaded; until then
            // this gives null and waitFor keeps polling.
            row(activity, "Afrikaans")?.findViewById<View>(R.id.iv_state)?.takeIf { it.isClickable }
        }
        assertNotNull(delete)
        delete.performClick()
        // Confirms the deletion in the dialog that the delete icon opened.
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val notDownloaded = waitFor {
            // After deletion the icon stays visible but is no longer clickable.
            row(activity, "Afrikaans")?.findViewById<View>(R.id.iv_state)?.takeIf { !it.isClickable && it.visibility == View.VISIBLE }
        }
        assertNotNull(notDownloaded)
    }

    /** J32: the view model's download also runs when called from the main thread. */
    @Test
    fun j32_downloadFromTheMainThread() {
        val model = TranslateRemoteModel.Builder("af").build()
        // Under Robolectric the test runs on the main looper's thread, so runBlocking calls the
        // download from the main thread; the call must return true.
        assertTrue(runBlocking { LanguageViewModel(app).downloadLanguages(listOf(model)) })
    }

    /** J32: without Wi-Fi, the network choice shows instead of the download dialog. */
    @Test
    fun j32_noWifiAsksForTheNetwork() {
        setWifi(false)
        val activity = Robolectric.buildActivity(OfflineManagerActivity::class.java).setup().get()
        waitFor { row(activity, "Afrikaans") }.performClick()
        val dialog = latestDialog()!!
        assertEquals(activity.getString(R.string.title_network_alert), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        // The network choice is offered as a list of items rather than as a message, so there must
        // be a list view and no non-empty message text.
        assertNotNull(dialog.listView)
        assertNull(dialog.findViewById<TextView>(android.R.id.message)?.text?.takeIf { it.isNotEmpty() })
    }
}
