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
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.overlay.audio.AudioRecordService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActionActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = ActionActivity::class.java.name
            packageName = app.packageName
        })
    }

    private fun prepare(messenger: Messenger?) = ActivityScenario.launch<ActionActivity>(
        Intent("com.lorrovia.dictionary.translate.VIDEO_TRANSLATE_PREPARE")
            .setComponent(ComponentName(app, ActionActivity::class.java))
            .putExtra("messenger", messenger)
    )

    // J30: the first prepare asks for screen capture and, once granted, starts AudioRecordService in
    // the foreground with the caller's messenger; the next prepare stops it.
    @Test
    fun j30_videoPrepareStartsAndStopsAudioCapture() {
        val messenger = Messenger(Handler(Looper.getMainLooper()))
        prepare(messenger).onActivity { activity ->
            val capture = shadowOf(activity).nextStartedActivityForResult
            assertNotNull(capture)
            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
            assertTrue(activity.isFinishing)
        }
        val start = shadowOf(app).nextStartedService
        assertEquals(AudioRecordService::class.java.name, start.component?.className)
        assertEquals(messenger, start.getParcelableExtra<Messenger>("messenger"))

        val controller = Robolectric.buildService(AudioRecordService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertTrue(AudioRecordService.isRecording())

        prepare(null).onActivity { activity -> assertTrue(activity.isFinishing) }
        val stop = shadowOf(app).nextStartedService
        assertTrue(stop.getBooleanExtra("stop_service", false))
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertFalse(AudioRecordService.isRecording())
    }
}
