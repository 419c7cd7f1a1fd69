package com.lorrovia.overlay.view.overlay

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.overlay.view.FloatingContainer
import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.AppServerStub
import testing.accessibilityOn
import testing.closeWindows
import testing.waitFor
import testing.waitUntil
import testing.windows
import unnamed.FloatingOverlayController
import unnamed.AppSettings
import unnamed.OverlayBroadcastHandler
import unnamed.R
import unnamed.prependLanguage
import unnamed.saveStyle
import testing.AppRunner

// The bubble and its cards, the local broadcasts and the event bus are process-wide objects that keep
// the first application they see: a package of its own gives each test a sandbox (class loader) of
// its own, so they start anew with the test's application.
@RunWith(AppRunner::class)
@Config(application = Application::class)
class OverlayCardsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: AppServerStub
    private val hub = mutableListOf<String>()

    @Before
    fun setUp() {
        server = testing.startServer(app)
        // The texts are translated into Spanish.
        app.prependLanguage(listOf(3), "es")
        // The accessibility service is on, as the bubble needs it.
        accessibilityOn(app)
        OverlayBroadcastHandler.initializeApp(app)
        FloatingOverlayController.init(app)
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { hub += intent.action!! }
        }, IntentFilter().apply {
            addAction("ACTION_CLICK_COPY"); addAction("ACTION_CLICK_FAVOR"); addAction("ACTION_CLICK_EXPAND")
        })
    }

    @After
    fun tearDown() {
        server.close()
        closeWindows(app)
    }

    private fun textNode(text: String, editable: Boolean) = AccessibilityNodeInfo.obtain().apply {
        this.text = text
        packageName = "com.example.chat"
        isEditable = editable
        setBoundsInScreen(Rect(0, 0, 5000, 5000))
    }

    // The bubble is shown, the service's node list arrives, and the bubble is dragged and dropped.
    private fun dropBubbleOn(node: AccessibilityNodeInfo) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
        val bubble = waitFor { windows(app).filterIsInstance<FloatingContainer>().firstOrNull() }
        EventBus.getDefault().post(Message.obtain(null, 10, linkedSetOf(node)))
        val t = SystemClock.uptimeMillis()
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300f, 300f, 0))
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300f, 300f, 0))
    }

    /** J18: the general card shows over the text node with its translation; copy, favourite, expand go to the hub; expand opens the result page. */
    @Test
    @Config(instrumentedPackages = ["sandbox.j18"])
    fun j18_generalCardOverTextNode() {
        saveStyle(app, "general")
        dropBubbleOn(textNode("Good morning", editable = false))
        val card = waitFor { windows(app).firstOrNull { it.findViewById<View>(R.id.menu_copy_click) != null } }
        assertNotNull(card)
        val translation = waitFor {
            card.findViewById<TextView>(R.id.tv_translation)!!.text?.toString()?.takeIf { it.isNotEmpty() }
        }
        assertEquals("bueno mañana", translation.lowercase())
        AppSettings.onActivityResumed(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        card.findViewById<View>(R.id.menu_copy_click)!!.performClick()
        card.findViewById<View>(R.id.menu_favorites_click)!!.performClick()
        card.findViewById<View>(R.id.menu_expand_click)!!.performClick()
        waitFor { hub.takeIf { it.size == 3 } }
        assertEquals(listOf("ACTION_CLICK_COPY", "ACTION_CLICK_FAVOR", "ACTION_CLICK_EXPAND"), hub)
        // Expand closes the card.
        assertEquals(null, windows(app).firstOrNull { it === card })

        // The app is up (App's lifecycle callbacks record its live activity): the result page of the card's texts opens.
        val page = Robolectric.buildActivity(DictionaryTranslateResultActivity::class.java, waitFor { shadowOf(app).nextStartedActivity }).setup().get()
        waitUntil { page.findViewById<TextView>(R.id.target_text)?.text.toString().lowercase() == "bueno mañana" }
    }

    /** J18: the simple card shows the translation; a touch outside closes it, its auto-size reset to 10-16 dp. */
    @Test
    @Config(instrumentedPackages = ["sandbox.j18s"], qualifiers = "xhdpi")
    fun j18_simpleCardClosesOnOutsideTouch() {
        saveStyle(app, "simple")
        dropBubbleOn(textNode("Good morning", editable = false))
        val card = waitFor { windows(app).firstOrNull { it.findViewById<View>(R.id.tv_translation)?.isShown == true } }
        val text = card.findViewById<TextView>(R.id.tv_translation)!!
        assertEquals("bueno mañana", waitFor { text.text?.toString()?.takeIf { it.isNotEmpty() } }.lowercase())
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertFalse(card.isAttachedToWindow)
        assertEquals(32, TextViewCompat.getAutoSizeMaxTextSize(text))
    }

    /** J19: dropped on an edit box, the translation is written back into it. */
    @Test
    @Config(instrumentedPackages = ["sandbox.j19"])
    fun j19_editBoxGetsItsTranslation() {
        val node = textNode("Good morning", editable = true)
        dropBubbleOn(node)
        // Robolectric's node records the set-text action (the edit box's app would apply it).
        val written = waitFor {
            shadowOf(node).performedActionsWithArgs.firstOrNull { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
                ?.second?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
        }
        assertEquals("bueno mañana", written.toString().lowercase())
    }
}
