package com.lorrovia.camera.translate

import android.Manifest
import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.camera.translate.activity.FloatCameraActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.AppServerStub
import unnamed.ServiceLocator2
import testing.printedPicture
import testing.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloatCameraTest {
    private lateinit var app: Application
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        server = AppServerStub().useForApp()
        ServiceLocator2.initialize(app)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun j25_imageUrl_labelsOverTheText_selectAndConfirm() {
        val intent = FloatCameraActivity.createIntent(app, "en", "es", printedPicture(900, 400, 60, 120, 300).absolutePath)
        val controller = Robolectric.buildActivity(FloatCameraActivity::class.java, intent).setup()
        val activity = controller.get()
        val overlay = activity.requireViewById<android.view.ViewGroup>(R.id.overlay)

        // Glide loads the picture, the server stand-in reads it (tesseract) and translates each block;
        // tesseract is slow on a busy machine.
        waitUntil(90_000) { overlay.childCount > 0 }
        val labels = overlay.children.map { (it as TextView).text.toString().lowercase() }.toList()
        assertTrue(labels.toString(), labels.any { "hola" in it && "mundo" in it })
        assertTrue(labels.toString(), labels.any { "bueno" in it })

        // Select the first label, then confirm: its source text comes back as "select_text".
        val first = labels.indexOfFirst { "hola" in it }
        overlay.getChildAt(first).performClick()
        val confirm = activity.requireViewById<View>(R.id.btn_confirm)
        assertEquals(View.VISIBLE, confirm.visibility)
        confirm.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("hello world", shadowOf(activity).resultIntent.getStringExtra("select_text")?.lowercase()?.trim())
    }
}
