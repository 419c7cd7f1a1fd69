/*
 * Extends SimpleOverlayView so each shown translation is also read aloud through textSpeech, with
 * the part being spoken highlighted in the text. postTranslate stops any current speech, checks
 * that the target language tag gives a supported Locale, installs a fresh
 * TranslationSpeechListener and starts speaking, showing a toast on failure. The listener posts
 * its updates to the text view, rebuilding a span over each spoken range and restoring plain text
 * when speech is done. removeContentView detaches the listener and stops speech so no callback
 * keeps writing into a removed view.
 */
package com.lorrovia.overlay.view.overlay

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import java.util.Locale
import unnamed.ColorRes
import com.lorrovia.overlay.R
import unnamed.TextSpeech

class SpeechOverlayView : SimpleOverlayView {

    constructor(context: Context) : super(context)

    override fun postTranslate(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: AutoTextView,
    ) {
        super.postTranslate(translation, targetLanguageTag, tvTranslation)
        // Set after the super call, so this colour wins over any colour the parent applies.
        tvTranslation.setTextColor(context.resources.getColor(ColorRes.color_floating_translation_speech_default))
        //获取语音服务，播放
        tvTranslation.text = translation
        // Any utterance still playing is stopped before the new one starts.
        if (textSpeech.isSpeaking) {
            textSpeech.stop()
        }
        // forLanguageTag does not throw on a malformed tag; it yields a locale with missing fields
        // that the support check then judges.
        val locale = Locale.forLanguageTag(targetLanguageTag)
        if (textSpeech.isLanguageSupported(locale)) {
            // A new listener per translation ties the callbacks to this exact string, so highlight
            // offsets index into the text being spoken.
            textSpeech.setListener(TranslationSpeechListener(context, tvTranslation, translation))
            if (!textSpeech.speak(translation, locale)) {
                Toast.makeText(context.applicationContext, R.string.playback_error, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context.applicationContext, R.string.playback_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun removeContentView() {
        super.removeContentView()
        textSpeech.setListener(null)
        if (textSpeech.isSpeaking)
            textSpeech.stop()
    }

    class TranslationSpeechListener(
        private val context: Context,
        private val textView: AutoTextView,
        private val translation: String,
    ) : UtteranceProgressListener() {

        private val highlightColor: Int =
            context.resources.getColor(ColorRes.speech_highlight_color)
        /**
         * One span instance is reused; because it is set on a fresh SpannableString each time,
         * only the latest range is coloured.
         */
        private val highlightSpan: ForegroundColorSpan = ForegroundColorSpan(highlightColor)

        override fun onStart(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=$utteranceId  onStart")

        }

        override fun onDone(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=$utteranceId  onDone")
            // Progress callbacks can arrive off the UI thread, so every view change is posted to
            // the view.
            textView.post { restoreTranslation(textView, this) }
        }

        override fun onError(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=$utteranceId  onError")
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(utteranceId, start, end, frame)
            try {
                // post only queues the update, so this try covers the queuing and logging, not
                // highlightRange itself.
                textView.post {
                    highlightRange(this, start, end, textView)
                }
                println("UtteranceProgress#onRangeStart#start=$start  end=$end  frame=$frame")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun restoreTranslation(view: AutoTextView, listener: TranslationSpeechListener) {
            view.text = listener.translation
        }

        private fun highlightRange(
            listener: TranslationSpeechListener, start: Int, end: Int,
            view: AutoTextView
        ) {
            val text = SpannableString.valueOf(listener.translation)
            // Reversed or out-of-bounds ranges are skipped and the plain text is shown; for
            // example, start 4 and end 9 on a 12-character translation colours characters 4
            // through 8.
            if (start >= 0 && start <= end && end <= text.length) {
                text.setSpan(listener.highlightSpan, start, end, 17 /* Spanned.SPAN_INCLUSIVE_EXCLUSIVE */)
            }
            view.text = text
        }
    }
}
