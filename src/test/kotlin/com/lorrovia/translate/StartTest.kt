package com.lorrovia.translate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.lorrovia.translate.ui.guide.SetupGuideActivityA
import com.lorrovia.translate.ui.main.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import testing.AppRunner

@RunWith(AppRunner::class)
class StartTest {

    @Before
    fun setUp() {
        // A fresh install: the overlay permission is not granted yet.
        ShadowSettings.setCanDrawOverlays(false)
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** J1: App starts, the splash fades in, and a new user is sent to the setup guide. */
    @Test
    fun j1_newUserGoesFromSplashToSetupGuide() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        idle(1)
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(SetupGuideActivityA::class.java.name, next.component?.className)
        assertTrue(welcome.isFinishing)
    }

    /** J2: the lock-screen switch is on; skip goes to MainActivity; the authorize button asks for the overlay permission. */
    @Test
    fun j2_setupGuideSkipAndOverlayRequest() {
        val skipGuide = Robolectric.buildActivity(SetupGuideActivityA::class.java).setup().get()
        idle(5)
        assertEquals(View.VISIBLE, skipGuide.binding.skipButton.visibility)
        // The lock screen counts as enabled until set, and the switch shows it so.
        assertTrue(skipGuide.binding.lockscreenSwitch.isChecked)
        skipGuide.binding.skipButton.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(skipGuide).nextStartedActivity.component?.className)
        assertTrue(skipGuide.isFinishing)

        val guide = Robolectric.buildActivity(SetupGuideActivityA::class.java).setup().get()
        guide.binding.authorizeButton.performClick()
        val request = shadowOf(guide).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        assertEquals("package:${guide.packageName}", request.dataString)
        // The user allows it in settings and comes back: the guide moves on to MainActivity.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(guide).receiveResult(request, Activity.RESULT_OK, Intent())
        idle(1)
        val started = generateSequence { shadowOf(guide).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == MainActivity::class.java.name })
    }
}
