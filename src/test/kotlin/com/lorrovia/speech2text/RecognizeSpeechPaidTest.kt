package com.lorrovia.speech2text

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubs.server.AppServerStub
import testing.waitUntil
import unnamed.PreferenceHolder
import unnamed.ServiceLocator2
import java.io.File
import testing.AppRunner

/** Serves the shared voice message as another app's content provider would. */
class VoiceProvider : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(voice, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri) = "audio/ogg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        lateinit var voice: File
    }
}

// J29 behind the gate: a paid user's voice message goes to the speech REST host.
// Waits here until surefire's argLine has --add-opens java.base/java.io=ALL-UNNAMED (ParcelFileDescriptor.close
// under Robolectric on Java 17); with it all three cases pass.
@RunWith(AppRunner::class)
@Config(application = App::class)
class RecognizeSpeechPaidTest {
    private lateinit var app: App
    private lateinit var server: AppServerStub
    private val uri = Uri.parse("content://com.example.voice/voice.ogg")

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        server = AppServerStub().useForApp()
        // App.onCreate built the app server client before the test pointed the setting here.
        ServiceLocator2.initialize(app)
        PreferenceHolder.preferences!!.edit().putBoolean("is_purchase", true).commit()
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = RecognizeSpeechActivity::class.java.name
            packageName = app.packageName
        })
        Robolectric.setupContentProvider(VoiceProvider::class.java, "com.example.voice")
    }

    // Two seconds of [source] (an ffmpeg lavfi source) as Ogg Opus, the format voice messages come in.
    private fun voice(source: String) {
        VoiceProvider.voice = File.createTempFile("voice", ".ogg")
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", source,
            "-t", "2", "-ac", "1", "-ar", "16000", "-c:a", "libopus", VoiceProvider.voice.path
        ).start()
        assertEquals(0, ffmpeg.waitFor())
    }

    @After
    fun tearDown() = server.close()

    // Shares the voice message and waits until [done]; answers the activity's [read] of its views.
    private fun share(durationMs: String, done: (RecognizeSpeechActivity) -> Boolean, read: (RecognizeSpeechActivity) -> String): String {
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs
        )
        val intent = Intent(Intent.ACTION_SEND)
            .setComponent(ComponentName(app, RecognizeSpeechActivity::class.java))
            .setType("audio/ogg")
            .putExtra(Intent.EXTRA_STREAM, uri)
        var text = ""
        ActivityScenario.launch<RecognizeSpeechActivity>(intent).onActivity { activity ->
            waitUntil { done(activity) }
            text = read(activity)
        }
        return text
    }

    private fun failureText(durationMs: String) =
        share(durationMs, { it.requireViewById<View>(R.id.tv_failure).isShown }) {
            it.requireViewById<TextView>(R.id.tv_failure).text.toString()
        }

    // J29 paid: a voice message goes to the speech REST host; its transcript and translation show.
    @Test
    fun j29_paidVoiceMessageIsTranscribedAndTranslated() {
        // A hum: the host's recognizer hears a word in it.
        voice("sine=f=220:r=16000")
        val shown = share("2000", { it.requireViewById<TextView>(R.id.tv_translation).text.isNotEmpty() }) {
            it.requireViewById<TextView>(R.id.tv_result).text.toString() + "|" +
                it.requireViewById<TextView>(R.id.tv_translation).text.toString()
        }
        val (transcript, translation) = shown.split("|")
        assertTrue(transcript.isNotBlank())
        assertTrue(translation.isNotBlank())
    }

    // Over 60 s: the over-length message, no request.
    @Test
    fun j29_overLengthMessage() {
        voice("anullsrc=r=16000:cl=mono")
        assertEquals(app.getString(R.string.speech_duration_over_limit), failureText("90000"))
    }

    // Silence: the host transcribes nothing, so the empty-content message shows.
    @Test
    fun j29_emptyTranscriptMessage() {
        voice("anullsrc=r=16000:cl=mono")
        assertEquals(app.getString(R.string.speech_empty_content), failureText("2000"))
    }
}
