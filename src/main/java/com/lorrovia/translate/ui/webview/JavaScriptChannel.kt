package com.lorrovia.translate.ui.webview

import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Locale
import unnamed.SpeechControllerImpl
import unnamed.TtsEngine

/**
 * invoke by JS.
 *
 * Note: The methods annotated by [JavascriptInterface] will run on a background thread
 * and not on the UI thread.
 */

@Keep
internal class JavaScriptChannel (private val context: ComponentActivity) {

    private var tts: TtsEngine? = null

    init {
        // However the page is left, its speech engine goes with it.
        context.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                tts?.destroy()
                tts = null
            }
        })
    }

    @JavascriptInterface
    @Keep
    fun back() {
        tts?.destroy()
        tts = null
        context.finish()
    }

    @JavascriptInterface
    @Keep
    fun tts(text: String) {

        if (tts == null) {
            // TTS engine
            tts = SpeechControllerImpl(context) { success ->
                if (success) {
                    tts?.speak(text, Locale.ENGLISH.toLanguageTag())

                    context.runOnUiThread {
                        Toast.makeText(context, "TTS", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        } else {
            // prepare
            tts?.prepare {
                tts?.speak(text, Locale.ENGLISH.toLanguageTag())
            }

            context.runOnUiThread {
                Toast.makeText(context, "TTS", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
