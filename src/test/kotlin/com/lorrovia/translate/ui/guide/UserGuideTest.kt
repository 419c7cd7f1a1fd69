/*
 * Robolectric tests for the accessibility consent flow. Allow on UserGuideActivity stores
 * user_accept_consent and opens accessibility settings. Replaying the return from settings leads
 * to the success page when accessibilityOn ran, and otherwise to the failed page, after which the
 * guide finishes. The failed page's continue button asks for settings with request code 100 and
 * reaches the success page once the service is on; deny returns RESULT_CANCELED. The last test
 * drives the overlay consent dialog instead. Started intents with action ACTION_ACCESS_GUIDE are
 * skipped when the next page is looked for.
 */
package com.lorrovia.translate.ui.guide

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.accessibilityOn
import testing.waitFor
import testing.waitUntil
import unnamed.PreferenceUtils
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class UserGuideTest {
    /**
     * Assigned at construction; JUnit creates a new instance for each test.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    // Allow -> accessibility settings, consent stored; back from settings -> success or failed page.
    private fun allowAndReturn(serviceOn: Boolean): Pair<UserGuideActivity, Intent?> {
        // The controller is kept, not just the activity, so the return from settings can be
        // replayed through its lifecycle calls.
        val controller = Robolectric.buildActivity(UserGuideActivity::class.java).setup()
        val activity = controller.get()
        // Consent is written on the tap itself, before settings open, so the preference check
        // right after passes without any lifecycle change.
        activity.binding.btnAllow.performClick()
        assertTrue(PreferenceUtils.getPreferences(app).getBoolean("user_accept_consent", false))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.action)

        // For the failed branch the service stays off, and only the later continue path turns it
        // on.
        if (serviceOn) accessibilityOn(app)
        // pause, stop, restart, start and resume replay leaving for settings and coming back; the
        // service check that picks the next page runs on this return.
        controller.pause().stop().restart().start().resume()
        // The next page is started from the IO dispatcher.
        return activity to waitFor { shadowOf(activity).nextStartedActivity?.takeIf { it.action != "ACTION_ACCESS_GUIDE" } }
    }

    @Test
    fun j22_consent_serviceOn_opensSuccessPage() {
        // The activity is not needed on the success path, only the intent it started next.
        val (_, next) = allowAndReturn(serviceOn = true)
        assertEquals(UserGuideAllowSuccessActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun j22_consent_serviceOff_failedPage_continue_opensSuccessPage() {
        val (activity, next) = allowAndReturn(serviceOn = false)
        // When the service is off, the failed page is expected next.
        assertEquals(UserGuideAllowFailedActivity::class.java.name, next?.component?.className)
        // finish() follows the start on the IO thread.
        waitUntil { activity.isFinishing }
        // The guide closes only after it starts the failed page, and that finish runs off the main
        // thread.
        assertTrue(activity.isFinishing)

        // Continue on the failed page: the settings for its result (code 100); back with the service on -> success page.
        val failed = Robolectric.buildActivity(UserGuideAllowFailedActivity::class.java, next).setup().get()
        // Continue opens settings for a result rather than with a plain start.
        failed.binding.continueButton.performClick()
        val settings = shadowOf(failed).nextStartedActivityForResult
        // The action and the request code are compared as one pair.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS to 100, settings.intent.action to settings.requestCode)
        accessibilityOn(app)
        // Even a canceled result with null data leads to the success page when the service is on,
        // so the page does not require RESULT_OK.
        shadowOf(failed).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
        // The success page can be started off the main thread, so the test polls for it and skips
        // any ACTION_ACCESS_GUIDE intent.
        val success = waitFor { shadowOf(failed).nextStartedActivity?.takeIf { it.action != "ACTION_ACCESS_GUIDE" } }
        assertEquals(UserGuideAllowSuccessActivity::class.java.name, success.component?.className)
    }

    @Test
    fun j22_deny_cancels() {
        val activity = Robolectric.buildActivity(UserGuideActivity::class.java).setup().get()
        // Deny stores nothing and opens nothing; it only sets the result and finishes.
        activity.binding.btnDeny.performClick()
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    // The accessibility consent dialog (shown over other apps for the hub's accessibility request):
    // accept stores the consent in the one store the guides read, opens the settings and the guide.
    @Test
    fun j22_consentDialog_accept_opensSettingsAndGuide() {
        // Drawing over other apps is allowed, so the dialog can show and the suspend call returns
        // true.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        assertTrue(kotlinx.coroutines.runBlocking { unnamed.showAccessibilitySettingDialog(app) })
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The accept view comes from the dialog's own layout, found by its id in the unnamed R
        // class.
        dialog!!.findViewById<android.view.View>(unnamed.R.id.accept)!!.performClick()
        assertTrue(PreferenceUtils.getPreferences(app).getBoolean("user_accept_consent", false))
        // Settings are started from the application context, so they are read from the app's queue
        // and not from an activity's.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The guide starts after a delay on the main looper; advancing it by 500 ms runs that
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals(AccessGuideActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
