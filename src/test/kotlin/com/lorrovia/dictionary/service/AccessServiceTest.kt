/*
 * Exercises the accessibility path of screen translation under Robolectric. setUp starts a local
 * server, turns the accessibility service on and sets English to Spanish, and tearDown undoes
 * that. translateScreen builds AccessService from the start intent it captures and hands it a node
 * tree as the active window's root before running the command. The first test checks that
 * MultiTranslateActivity places one translated box per text node, top to bottom, and that a tap
 * toggles them. The second checks that a screen without text ends in the finish broadcast and an
 * error toast, with no result screen.
 */
package com.lorrovia.dictionary.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.translate.R
import com.lorrovia.media.projection.ui.MultiTranslateActivity
import com.lorrovia.overlay.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.server.AppServerStub
import testing.accessibilityOn
import testing.closeWindows
import testing.floatingMenu
import testing.startServer
import testing.waitFor
import unnamed.OverlayBroadcastHandler
import testing.AppRunner

// J20: screen translation by accessibility.
@RunWith(AppRunner::class)
@Config(application = Application::class)
class AccessServiceTest {
    /**
     * Set in setUp, because the application context is only available once the runner has started
     * the test.
     */
    private lateinit var app: Application
    private lateinit var server: AppServerStub

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // Registers block counts for the files directory so that StatFs queries on it report space
        // instead of nothing.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        // Closed in tearDown; each test gets a fresh server.
        server = startServer(app)
        accessibilityOn(app)
        // What App does at start (ClipboardHelper.startScreenshotOcr): English to Spanish.
        AccessService.initTranslate(app, true, null, false, "en", "es", 5)
        // Gives the global translate API the same en to es pair that initTranslate gave the
        // service.
        GlobalTranslateApi.setLanguageTag("en", "es")
    }

    @After
    fun tearDown() {
        server.close()
        // Ends the API state that setLanguageTag and startGlobalTranslate set up, so the next test
        // begins without it.
        GlobalTranslateApi.destroy()
        closeWindows(app)
    }

    /**
     * A visible TextView node at the given screen bounds; text may be null, which the no-text test
     * uses.
     */
    private fun node(text: String?, bounds: Rect) = AccessibilityNodeInfo.obtain().apply {
        this.text = text
        className = TextView::class.java.name
        packageName = "com.example.reader"
        isVisibleToUser = true
        setBoundsInScreen(bounds)
    }

    /** The screen as the accessibility service sees it: a root holding [children]. */
    private fun screen(vararg children: AccessibilityNodeInfo) = AccessibilityNodeInfo.obtain().apply {
        className = FrameLayout::class.java.name
        packageName = "com.example.reader"
        isVisibleToUser = true
        // These root bounds match the 1080x2400 size the result layout is measured at, so box
        // positions share the nodes' coordinates.
        setBoundsInScreen(Rect(0, 0, 1080, 2400))
        // Robolectric's shadow links each child so that the service can walk the tree from the
        // root.
        children.forEach { shadowOf(this).addChild(it) }
    }

    /** The floating menu's Translate all, through the broadcast hub (the bubble needs the service on). */
    private fun translateAllFromMenu() {
        // Runs before the menu is looked up, so the hub is bound to this test's application.
        OverlayBroadcastHandler.initializeApp(app)
        floatingMenu(app).requireViewById<View>(R.id.tv_trans_all).performClick()
    }

    /** The app's start of a screen translation: mode 2 starts the service with ACTION_NODES_START. */
    private fun translateScreen(
        root: AccessibilityNodeInfo,
        startBy: () -> Unit = { GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY) }
    ) {
        // By default this uses the accessibility-only flag; the first test passes the menu click
        // instead.
        startBy()
        // waitFor polls until the start intent is recorded, and nextStartedService removes it from
        // the queue.
        val start = waitFor { shadowOf(app).nextStartedService }
        assertEquals("com.lorrovia.overlay.core.AccessService#ACTION_NODES_START", start.action)
        // The service is only created here; the root must be set before startCommand runs the
        // captured command.
        val controller = Robolectric.buildService(AccessService::class.java, start).create()
        shadowOf(controller.get()).setRootInActiveWindow(root)
        // Flags 0 and start id 1, as for a first start.
        controller.startCommand(0, 1)
    }

    // The bubble, its menu and the hub keep the first application they see: a sandbox of its own.
    @Test
    @Config(instrumentedPackages = ["sandbox.j20"])
    fun j20_translateAllInMenu_textsOnScreen_translatedBoxesOverTheirPlaces_tapToggles() {
        translateScreen(
            screen(
                node("good morning", Rect(100, 300, 600, 380)),
                node("the dog", Rect(100, 500, 400, 580))
            ),
            ::translateAllFromMenu
        )
        // The service reports its result by starting MultiTranslateActivity.
        val result = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(MultiTranslateActivity::class.java.name, result.component?.className)
        assertTrue(result.getBooleanExtra("is_accessibility_from", false))

        // setup() drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MultiTranslateActivity::class.java, result).setup().get()
        val layout = activity.requireViewById<FrameLayout>(R.id.result_layout)
        // Measured and laid out at the screen size by hand, so the boxes get real positions to
        // compare.
        layout.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY)
        )
        layout.layout(0, 0, 1080, 2400)
        // Runs the work posted to the main looper that fills the layout with boxes.
        shadowOf(Looper.getMainLooper()).idle()
        val boxes = layout.children.filterIsInstance<TextView>().toList()
        // Lowercased so that casing from the server cannot fail the check; the order follows the
        // node tops, 300 then 500.
        assertEquals(listOf("bueno mañana", "el perro"), boxes.map { it.text.toString().lowercase() })
        // Each box stands where its source text was.
        assertTrue(boxes.map { (it.layoutParams as FrameLayout.LayoutParams).topMargin }.let { it[0] < it[1] })

        // A tap hides the translations (showing the source), a second one brings them back.
        layout.performClick()
        assertTrue(boxes.all { it.visibility == View.GONE })
        layout.performClick()
        assertTrue(boxes.all { it.visibility == View.VISIBLE })
    }

    @Test
    fun j20_noTextOnScreen_toastAndFinishMulti() {
        // Set by the receiver below and polled after the screen is sent.
        var finished = false
        // Registered before translateScreen so that the finish broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finished = true
            }
        }, IntentFilter("com.talpa.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))

        // A single node with null text, so the service finds nothing to translate.
        translateScreen(screen(node(null, Rect(0, 0, 100, 100))))
        // takeIf yields null until the flag is true, which keeps waitFor polling.
        waitFor { finished.takeIf { it } }
        assertEquals(app.getString(R.string.gt_text_translating_error), ShadowToast.getTextOfLatestToast())
        // No result screen is started when there was nothing to translate.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
