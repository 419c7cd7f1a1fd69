package com.lorrovia.camera.translate

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult
import com.lorrovia.camera.translate.ocr.datasource.CompleteTransfer
import com.lorrovia.camera.translate.ocr.result.ContrastActivity
import com.lorrovia.camera.translate.ocr.result.ContrastEditActivity
import com.lorrovia.translate.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.AppServerStub
import testing.printedPicture
import testing.returningUser
import testing.startServer
import testing.waitUntil
import unnamed.prependLanguage
import testing.AppRunner

@RunWith(AppRunner::class)
// A phone-sized screen for the chat, real pixels for the OCR.
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContrastTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        server = startServer(app)
        // The chat translates English into Spanish; a returning user.
        app.prependLanguage(listOf(7), "en")
        app.prependLanguage(listOf(8), "es")
        returningUser(app)
    }

    @After
    fun tearDown() = server.close()

    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()?.lowercase()

    @Test
    fun j27_chatCameraPick_compareCopy_editRetranslates() {
        // The chat's camera input (the scan link); a gallery pick shows the picture with its
        // translations over the text (tesseract, slow on a busy machine).
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("endi://com.lorrovia.dictionary/chat?function=scan"), app, MainActivity::class.java)
        lateinit var compare: Intent
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            compose.waitForIdle()
            lateinit var main: Activity
            scenario.onActivity { main = it }
            main.requireViewById<View>(R.id.ic_gallery).performClick()
            val pick = shadowOf(main).nextStartedActivityForResult
            val picture = Uri.fromFile(printedPicture(900, 400, 60, 120, 300))
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
            val overlay = main.requireViewById<ViewGroup>(R.id.overlay)
            val image = main.requireViewById<ImageView>(R.id.iv_picture)
            // The looper's clock runs the picture's load, the compose clock the screen.
            waitUntil(90_000) { compose.mainClock.advanceTimeByFrame(); overlay.childCount > 0 }
            assertEquals(View.VISIBLE, image.visibility)
            assertNotNull(image.drawable)

            // In result mode the torch button opens the compare page.
            main.requireViewById<View>(R.id.torch_selector).performClick()
            compare = shadowOf(main).nextStartedActivity
        }
        assertEquals(ContrastActivity::class.java.name, compare.component!!.className)
        val controller = Robolectric.buildActivity(ContrastActivity::class.java, compare).setup()
        val contrast = controller.get()

        // Source beside translation; copy gives both.
        compose.onAllNodesWithText("hola mundo", substring = true, ignoreCase = true)[0].assertExists()
        compose.onAllNodesWithContentDescription("Copy")[0].performClick()
        assertTrue(clip(), clip()!!.contains("hello world") && clip()!!.contains("hola mundo"))

        // Edit opens the edit page with the same result.
        compose.onNodeWithText("Edit").performClick()
        val editIntent = shadowOf(contrast).nextStartedActivity
        assertEquals(ContrastEditActivity::class.java.name, editIntent.component!!.className)
        controller.pause().stop().destroy()
        // The result it hands on also goes through a parcel whole.
        val result = (editIntent.extras!!.getBinder("complete_result") as CompleteTransfer).completeResult!!
        val parcel = Parcel.obtain().apply { result.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(result, CompleteResult.CREATOR.createFromParcel(parcel))

        Robolectric.buildActivity(ContrastEditActivity::class.java, editIntent).setup()
        // The target section's copy button copies the translation.
        compose.onAllNodesWithContentDescription("Copy")[1].performClick()
        assertTrue(clip(), clip()!!.contains("hola mundo") && !clip()!!.contains("hello"))
        // An emptied text can't be sent; an edited text is translated again into the camera's language.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithContentDescription("Translate").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("cat")
        compose.onNodeWithContentDescription("Translate").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("gato").fetchSemanticsNodes().isNotEmpty() }
    }
}
