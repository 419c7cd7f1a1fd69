/*
 * Exercises the screenshot path of screen translation. setUp starts the server and sets English to
 * Spanish without turning accessibility on. The test starts screenshot mode, expects the consent
 * screen, taps OK through Compose, and answers the system capture request with RESULT_OK. With no
 * frames coming, it decodes a generated picture and passes it to translateBitmap itself. It then
 * checks that MultiTranslateActivity shows two translated boxes, top to bottom. NATIVE graphics
 * mode lets BitmapFactory decode real pixels.
 */
package com.lorrovia.overlay

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.service.AccessService
import com.lorrovia.dictionary.translate.R
import com.lorrovia.media.projection.ui.MultiTranslateActivity
import com.lorrovia.media.projection.ui.ProjectionPermissionActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import stubs.server.AppServerStub
import testing.startServer
import testing.printedPicture
import testing.waitFor
import unnamed.ProjectionHelper
import testing.AppRunner

// J21: screen translation by screenshot.
@RunWith(AppRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotTranslateTest {
    /**
     * An empty rule, because the activity is launched by ActivityScenario and the rule only
     * queries its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var app: Application
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // Registers block counts for the files directory so that StatFs queries on it report
        // space.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        server = startServer(app)
        // What App does at start (ClipboardHelper.startScreenshotOcr): OCR on, English to Spanish.
        AccessService.initTranslate(app, true, null, false, "en", "es", 5)
        // Gives the global translate API the same en to es pair that initTranslate gave the
        // service.
        GlobalTranslateApi.setLanguageTag("en", "es")
    }

    @After
    fun tearDown() {
        server.close()
        // Ends the API state set up by setLanguageTag and startGlobalTranslate.
        GlobalTranslateApi.destroy()
    }

    @Test
    fun j21_screenshot_consent_ocr_translatedBoxes() {
        // Screenshot mode with no capture grant yet: the consent screen opens.
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY)
        // waitFor polls until an activity start is recorded, then consumes it.
        val consent = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(ProjectionPermissionActivity::class.java.name, consent.component?.className)

        // use closes the scenario when the block ends.
        ActivityScenario.launch<ProjectionPermissionActivity>(consent).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.gt_projection_ok)).performClick()
            // Runs after the OK click, when the capture request has already been made.
            scenario.onActivity { activity ->
                // The system capture dialog is asked for; the user allows it.
                val request = shadowOf(activity).nextStartedActivityForResult
                // The request goes to the system UI's capture dialog.
                assertEquals("com.android.systemui", request.intent.component?.packageName)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
                // The consent screen finishes once it has its result.
                assertTrue(activity.isFinishing)
            }
        }
        // Robolectric has no MediaProjection, so the grant gives no screen frames here. The screenshot
        // goes in where ProjectionHelper.start hands the captured frame on: OverlayTranslator.translateBitmap.
        assertFalse(ProjectionHelper.isRunning)
        // Drains every recorded activity start, so that the waitFor below sees only the result
        // screen.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // A phone screen (1080x2400) with two printed lines, as the screenshot would hold it.
        val png = printedPicture(1080, 2400, 100, 600, 1200).readBytes()
        // Decoded into a Bitmap, the type that translateBitmap takes.
        val shot = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Run on the IO dispatcher and blocked on, so the test waits for the call; 0 is the
        // expected return.
        assertEquals(0, runBlocking(Dispatchers.IO) { GlobalTranslateApi.impl!!.translateBitmap(app, shot) })

        // OCR by the server stand-in (tesseract), then the batch translation, then the result screen.
        val result = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(MultiTranslateActivity::class.java.name, result.component?.className)
        // setup() drives the result activity through create, start and resume.
        val activity = Robolectric.buildActivity(MultiTranslateActivity::class.java, result).setup().get()
        val layout = activity.requireViewById<FrameLayout>(R.id.result_layout)
        // Measured and laid out at the screenshot's size by hand, so the boxes get real positions.
        layout.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY)
        )
        layout.layout(0, 0, 1080, 2400)
        // Runs the posted work that adds the boxes.
        shadowOf(Looper.getMainLooper()).idle()
        // Lowercased and trimmed, then checked with contains, so text around each phrase does not
        // fail the test.
        val boxes = layout.children.filterIsInstance<TextView>().map { it.text.toString().lowercase().trim() }.toList()
        // The list of texts is the failure message, so a mismatch shows what was recognized.
        assertEquals(boxes.toString(), 2, boxes.size)
        // The first box holds the upper printed line and the second the lower one.
        assertTrue(boxes.toString(), "hola mundo" in boxes[0])
        assertTrue(boxes.toString(), "bueno mañana" in boxes[1])
    }
}
