/*
 * Checks the paywall gate for speech recognition of a shared audio file. An unpaid user's share
 * first starts SubscriptionActivity for a result, and a cancelled result finishes the screen.
 */
package com.lorrovia.speech2text

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.subscription.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.SubscriptionChecker
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class RecognizeSpeechActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // An unpaid user: no purchase recorded.
        SubscriptionChecker.state.value = null
        // Both activities are registered with the shadow package manager so that the launch and
        // the paywall start can resolve them.
        for (activity in listOf(RecognizeSpeechActivity::class.java, SubscriptionActivity::class.java)) {
            shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
                name = activity.name
                packageName = app.packageName
            })
        }
    }

    // J29: a shared voice message from an unpaid user opens the paywall first; coming back still
    // unpaid closes the screen without recognizing anything.
    @Test
    fun j29_unpaidSharedAudioOpensPaywallAndFinishes() {
        // Shaped like another app's share: ACTION_SEND with an Ogg type and a content URI stream.
        val intent = Intent(Intent.ACTION_SEND)
            .setComponent(ComponentName(app, RecognizeSpeechActivity::class.java))
            .setType("audio/ogg")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.voice/voice.ogg"))
        ActivityScenario.launch<RecognizeSpeechActivity>(intent).onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(SubscriptionActivity::class.java.name, started.intent.component?.className)

            // The paywall returns cancelled with no data, as when the user leaves without buying.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            assertTrue(activity.isFinishing)
        }
    }
}
