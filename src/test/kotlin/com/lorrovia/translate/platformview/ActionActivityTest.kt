/*
 * Robolectric tests that drive ActionActivity through two intents: a PROCESS_TEXT selection and a
 * video-translate prepare action. setUp grants audio recording and registers ActionActivity with
 * the shadow package manager so that launches resolve. processText and prepare each launch the
 * activity, and the tests then read what it started from the shadow queues of started activities
 * and services. The audio test depends on its order: the first prepare grants screen capture and
 * starts AudioRecordService, and only while that service reports recording does a second prepare
 * send the stop intent.
 */
package com.lorrovia.translate.platformview

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.overlay.audio.AudioRecordService
import com.lorrovia.translate.ui.float_.OverlayTranslateFlutterActivity
import com.lorrovia.translate.ui.webview.trans.TransWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class ActionActivityTest {
    /**
     * A fresh context is assigned in every setUp, and all shadow queues below are read through it.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // Granted up front, so any RECORD_AUDIO check in the prepare path passes without a
        // permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // ActivityScenario.launch needs the explicit component to resolve, so ActionActivity is
        // added to the shadow package manager under the app's package.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = ActionActivity::class.java.name
            packageName = app.packageName
        })
    }

    /**
     * Sends the selected text as ACTION_PROCESS_TEXT with type text/plain. It returns the first
     * activity the app started, and that read removes it from the shadow queue.
     */
    private fun processText(text: String): Intent {
        ActivityScenario.launch<ActionActivity>(
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .setComponent(ComponentName(app, ActionActivity::class.java))
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        )
        return shadowOf(app).nextStartedActivity
    }

    // J13: a selected word opens the quick translate window (through its deep link) with that text.
    @Test
    fun j13_selectedWordOpensQuickTranslateWindow() {
        val started = processText("hello")
        // The started intent is resolved through the package manager instead of read from its
        // component, so an implicit deep-link intent still names its target class.
        val target = app.packageManager.resolveActivity(started, 0)?.activityInfo?.name
        assertEquals(OverlayTranslateFlutterActivity::class.java.name, target)
        assertEquals("hello", started.getStringExtra(OverlayTranslateFlutterActivity.KEY_SOURCE_TEXT))
        // module_selected tags the window's source as a text selection.
        assertEquals("module_selected", started.getStringExtra(OverlayTranslateFlutterActivity.KEY_MODULE_TYPE))
    }

    // J13: a selected URL opens the web translate page instead.
    @Test
    fun j13_selectedUrlOpensWebTranslate() {
        // With a URL as the selected text, the result is an explicit intent to TransWebActivity,
        // with the URL passed unchanged in the url extra.
        val started = processText("https://example.com/page")
        assertEquals(TransWebActivity::class.java.name, started.component?.className)
        assertEquals("https://example.com/page", started.getStringExtra("url"))
    }

    /**
     * Launches the prepare action with an explicit component. messenger may be null: the second
     * call in the test passes null, because only the start path forwards it.
     */
    private fun prepare(messenger: Messenger?) = ActivityScenario.launch<ActionActivity>(
        Intent("com.lorrovia.dictionary.translate.VIDEO_TRANSLATE_PREPARE")
            .setComponent(ComponentName(app, ActionActivity::class.java))
            .putExtra("messenger", messenger)
    )

    // J30: the first prepare asks for screen capture and, once granted, starts AudioRecordService in
    // the foreground with the caller's messenger; the next prepare stops it.
    @Test
    fun j30_videoPrepareStartsAndStopsAudioCapture() {
        // Only its identity is compared later, so a handler on the main looper that never receives
        // messages is enough.
        val messenger = Messenger(Handler(Looper.getMainLooper()))
        prepare(messenger).onActivity { activity ->
            val capture = shadowOf(activity).nextStartedActivityForResult
            assertNotNull(capture)
            // RESULT_OK with an empty data intent stands for the user granting capture. The
            // activity is expected to finish after it handles the result.
            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
            assertTrue(activity.isFinishing)
        }
        // The service start goes through the application's shadow, so it is read there rather than
        // from the finished activity.
        val start = shadowOf(app).nextStartedService
        assertEquals(AudioRecordService::class.java.name, start.component?.className)
        assertEquals(messenger, start.getParcelableExtra<Messenger>("messenger"))

        // The service is created from the recorded intent and onStartCommand is called with flags
        // 0 and startId 1; the service must reach the foreground at this step.
        val controller = Robolectric.buildService(AudioRecordService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        // isRecording is static state shared by the activity and the service, and the next prepare
        // branches on it.
        assertTrue(AudioRecordService.isRecording())

        // With a recording running, the activity stops it and finishes inside onCreate.
        assertEquals(Lifecycle.State.DESTROYED, prepare(null).state)
        // The stop request carries stop_service=true and no messenger.
        val stop = shadowOf(app).nextStartedService
        assertTrue(stop.getBooleanExtra("stop_service", false))
        // The stop is delivered to the same service instance as startId 2, so stopSelf can be
        // checked on it. isRecording is checked only after destroy, because destroy is what clears
        // it.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertFalse(AudioRecordService.isRecording())
    }
}
