package com.lorrovia.translate.ui.webview

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.annotation.Keep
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
internal class JavaScriptChannel (private val context: Activity) {

    private var tts: TtsEngine? = null

    init {
        context.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (activity !== context) return
                context.application.unregisterActivityLifecycleCallbacks(this)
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
