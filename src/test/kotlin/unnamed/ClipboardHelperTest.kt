/*
 * Robolectric test of the clipboard bubble tap: the test sets up the overlay broadcast handler on
 * a plain Application, puts text on the clipboard, sends the click broadcast and checks which
 * activity was started. setUp and each tap drain the main looper, so the handler's work has run
 * before anything is read. Plain text is expected to reach the quick translate activity with its
 * source text and module type. A URL is expected to reach the web translate activity with the
 * address as its "url" extra.
 */
package unnamed

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.translate.ui.float_.OverlayTranslateFlutterActivity
import com.lorrovia.translate.ui.webview.trans.TransWebActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.AppRunner

// J15: a tap on the floating bubble in its clipboard state sends "action_broadcast_copy_state_click",
// which OverlayBroadcastHandler hands to ClipboardHelper with the copied text.
@RunWith(AppRunner::class)
@Config(application = Application::class)
class ClipboardHelperTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // What App does at start.
        OverlayBroadcastHandler.initializeApp(app)
        // Runs whatever the initializer posted to the main looper, so that part is done before the
        // first broadcast is sent.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so the idle is what runs the
     * receiver. nextStartedActivity takes the intent off Robolectric's queue, so each call returns
     * only the start its own tap caused, or null if nothing started.
     */
    private fun tapCopiedText(text: String): Intent {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text))
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("action_broadcast_copy_state_click"))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun j15_copiedTextOpensQuickTranslate_copiedUrlOpensWebTranslate() {
        val quick = tapCopiedText("good morning")
        // The quick intent is checked by resolving it through the package manager, so either an
        // explicit or an implicit intent passes here.
        assertEquals(OverlayTranslateFlutterActivity::class.java.name, app.packageManager.resolveActivity(quick, 0)?.activityInfo?.name)
        assertEquals("good morning", quick.getStringExtra(OverlayTranslateFlutterActivity.KEY_SOURCE_TEXT))
        assertEquals("module_clipboard", quick.getStringExtra(OverlayTranslateFlutterActivity.KEY_MODULE_TYPE))

        val web = tapCopiedText("https://example.com/news")
        // This check reads the component directly, so the URL intent must name its activity
        // explicitly.
        assertEquals(TransWebActivity::class.java.name, web.component?.className)
        assertEquals("https://example.com/news", web.getStringExtra("url"))
    }
}
