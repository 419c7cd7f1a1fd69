/*
 * Builds FloatingTileService with Robolectric, taps it, drains the main looper, and checks that
 * the started activity has the package's launch component and carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.lorrovia.translate.system.quicksettings

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class FloatingTileTest {
    /** J23: a tap on the quick settings tile opens the app's launcher page in a new task. */
    @Test
    fun j23_tileClickOpensApp() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val tile = Robolectric.setupService(FloatingTileService::class.java)
        tile.onClick()
        // Drains the main looper so that a start posted to it by onClick is recorded before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(launcher.component, started.component)
        // A start from a service context has no task of its own, so the flag bit must be set; the
        // test checks it with a bitwise and.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
