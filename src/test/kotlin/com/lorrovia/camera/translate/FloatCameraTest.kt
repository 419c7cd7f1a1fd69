package com.lorrovia.camera.translate

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.camera.translate.activity.FloatCameraActivity
import com.lorrovia.translate.ui.dashboard.language.SheetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.AppServerStub
import testing.accessibilityOn
import testing.closeWindows
import testing.floatingMenu
import testing.printedPicture
import testing.startServer
import testing.waitFor
import testing.waitUntil
import unnamed.OverlayBroadcastHandler
import testing.AppRunner

// The broadcast hub keeps the first application it sees: a package of its own gives this class a
// sandbox (class loader) of its own.
@RunWith(AppRunner::class)
@Config(application = Application::class, instrumentedPackages = ["sandbox.j25"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloatCameraTest {
    private lateinit var app: Application
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        server = startServer(app)
    }

    @After
    fun tearDown() {
        server.close()
        // Closes the overlay windows the bubble opened, so they do not outlive the test.
        closeWindows(app)
    }

    @Test
    fun j25_photoItem_pickTarget_galleryLabels_selectAndConfirm() {
        // The bubble's menu: its Photo item, through the broadcast hub.
        accessibilityOn(app)
        OverlayBroadcastHandler.initializeApp(app)
        floatingMenu(app).requireViewById<View>(R.id.tv_photo).performClick()
        // The intent the menu started is read through waitFor, then built into the floating camera
        // activity.
        val intent = waitFor { shadowOf(app).nextStartedActivity }
        val activity = Robolectric.buildActivity(FloatCameraActivity::class.java, intent).setup().get()

        // The target label opens the language sheet (type 12); Spanish picked there comes back.
        activity.requireViewById<View>(R.id.tv_target_language).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Intent(...) copies the request, so the sheet works on its own intent while the original
        // is kept for receiveResult.
        val sheet = Robolectric.buildActivity(SheetActivity::class.java, Intent(request.intent)).setup().get()
        val list = sheet.requireViewById<RecyclerView>(R.id.recycler_view_target)
        // Over 100 entries shows the full language list has loaded before the search is typed.
        waitUntil { (list.adapter?.itemCount ?: 0) > 100 }
        sheet.requireViewById<EditText>(R.id.et_input).setText("Span")
        // Typing Span filters the list; fewer than 10 rows shows the filter has been applied.
        waitUntil { list.adapter!!.itemCount < 10 }
        // A RecyclerView in a test creates no child rows until it is measured and laid out; the
        // 1080 by 2000 box leaves room for the filtered rows, so child 0 is the first match.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        list.getChildAt(0).performClick()
        waitUntil { sheet.isFinishing }
        // The result carries no data, so the Spanish label must come from the choice the sheet
        // stored.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("Spanish", activity.requireViewById<TextView>(R.id.tv_target_language).text.toString())
        // The camera's pair is saved for the compare page.
        val saved = app.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)
        // es is the code stored for the Spanish picked in the sheet.
        assertEquals("es", saved.getString("key_target_lang", null))

        // A picture from the gallery: the server stand-in reads it (tesseract, slow on a busy
        // machine) and translates each block.
        activity.requireViewById<View>(R.id.ic_gallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        val picture = Uri.fromFile(printedPicture(900, 400, 60, 120, 300))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        val overlay = activity.requireViewById<android.view.ViewGroup>(R.id.overlay)
        // Allows up to 90 seconds for the overlay to get its first label.
        waitUntil(90_000) { overlay.childCount > 0 }
        // Each overlay child is read as a TextView and lowercased, so the checks below ignore
        // case.
        val labels = overlay.children.map { (it as TextView).text.toString().lowercase() }.toList()
        // The labels string is the failure message, so a failed check shows what was read.
        assertTrue(labels.toString(), labels.any { "hola" in it && "mundo" in it })
        assertTrue(labels.toString(), labels.any { "bueno" in it })

        // Select the first label, then confirm: its source text comes back as "select_text".
        val first = labels.indexOfFirst { "hola" in it }
        // A label's index in labels equals its child index, because labels was built from the
        // children in order.
        overlay.getChildAt(first).performClick()
        val confirm = activity.requireViewById<View>(R.id.btn_confirm)
        // The confirm button must be visible once a label is selected.
        assertEquals(View.VISIBLE, confirm.visibility)
        confirm.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result holds the selected block's source text, not its translation, and it is
        // lowercased and trimmed before the comparison.
        assertEquals("hello world", shadowOf(activity).resultIntent.getStringExtra("select_text")?.lowercase()?.trim())
    }
}
