package com.lorrovia.camera.translate

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.camera.translate.network.Result
import com.lorrovia.camera.translate.network.TransResponse
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult
import com.lorrovia.camera.translate.ocr.datasource.CompleteTransfer
import com.lorrovia.camera.translate.ocr.result.Block
import com.lorrovia.camera.translate.ocr.result.ContrastActivity
import com.lorrovia.camera.translate.ocr.result.ContrastEditActivity
import com.lorrovia.camera.translate.ocr.result.OcrResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(application = Application::class)
class ContrastTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun j27_compare_copy_thenEditPageCopiesTheTranslation() {
        val result = CompleteResult(
            OcrResult(listOf(Block("hello world", Rect(0, 0, 100, 20)))),
            TransResponse(1000, "success", Result(listOf("hola mundo")))
        )
        val intent = Intent(app, ContrastActivity::class.java)
            .putExtras(android.os.Bundle().apply { putBinder("complete_result", CompleteTransfer(result)) })
        val controller = Robolectric.buildActivity(ContrastActivity::class.java, intent).setup()
        val contrast = controller.get()

        // Source beside translation; copy gives both.
        compose.onNodeWithText("hello world").assertExists()
        compose.onNodeWithText("hola mundo").assertExists()
        compose.onAllNodesWithContentDescription("Copy")[0].performClick()
        assertEquals("hello world hola mundo", clip())

        // Edit opens the edit page with the same result.
        compose.onNodeWithText("Edit").performClick()
        val editIntent = shadowOf(contrast).nextStartedActivity
        assertEquals(ContrastEditActivity::class.java.name, editIntent.component!!.className)
        controller.pause().stop().destroy()

        Robolectric.buildActivity(ContrastEditActivity::class.java, editIntent).setup()
        compose.onNodeWithText("hola mundo").assertExists()
        // The target section's copy button copies the translation, the source one the source.
        compose.onAllNodesWithContentDescription("Copy")[1].performClick()
        assertEquals("hola mundo", clip())
        compose.onAllNodesWithContentDescription("Copy")[0].performClick()
        assertEquals("hello world", clip())
    }
}
