/*
 * Runs Android speech recognition as a session that keeps going across recognizer restarts until
 * it is stopped. start builds a recognizer for the user's chosen recognition service, or for one
 * it finds on the device, and stores the callbacks on the first start of a session. retry then
 * starts that recognizer with an intent built from the stored language settings. The listener
 * callbacks update a shared integer state and a results list: errors while listening rebuild and
 * restart the recognizer, and each recognized text is stored with a detected language. stop,
 * onError and handleResults each hand the collected list to the final callback once the state
 * shows the session is ending.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.lorrovia.translate.tool.identifierLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

private val TAG = "GoogleRecognitionHelper"

class GoogleRecognitionHelper(context: Context) : SpeechService, RecognitionListener {
    private val context = context.applicationContext
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Set by buildIntent on every restart, and used as the fallback when no language can be
     * identified for a result.
     */
    private var currentLanguage: String = ""
    private var language = ""
    private var secondaryLanguage: String? = null
    /**
     * Replaced by context.packageName on the first start of a session and sent in the intent's
     * "calling_package" extra.
     */
    private var callingPackage = "com.lorrovia.dictionary.translate"
    private var partialResults = false
    /**
     * Values as set in this class: 0 after release, 1 ready for speech, 2 started by retry, 3
     * after an error that was not retried, 4 speech ended after stop or unscored results arrived,
     * 5 after stop; the checks for 3, 4 and 5 decide when results are delivered.
     */
    private var state = 0
    /**
     * Accumulates across all restarts of one session and is cleared at the beginning of each start
     * call; the same list instance is passed to the callbacks.
     */
    private val results: ArrayList<TranslationResult> = ArrayList()
    private var firstResultCallback: ((TranslationResult) -> Unit)? = null
    private var finalResultsCallback: ((ArrayList<TranslationResult>) -> Unit)? = null
    private var partialResultCallback: ((String) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from just before startListening until onReadyForSpeech, or until restartRunnable runs;
     * on Android 12 and later, ERROR_CLIENT is ignored while it is set.
     */
    private var restartPending = false
    /**
     * onError re-posts this with a 500 ms delay on every ignored ERROR_CLIENT, so each new client
     * error pushes the clearing back again.
     */
    private val restartRunnable = Runnable {
        restartPending = false
    }

    companion object

    /**
     * True between the first start and stop or release; compareAndSet lets only one start store
     * settings and only one stop deliver results.
     */
    private val listening = AtomicBoolean(false)
    override suspend fun start(
        context: Context,
        language: String,
        secondaryLanguage: String?,
        partialResults: Boolean,
        firstResultCallback: ((TranslationResult) -> Unit)?,
        finalResultsCallback: ((ArrayList<TranslationResult>) -> Unit)?,
        partialResultCallback: ((String) -> Unit)?
    ) {
        // Any recognizer left from an earlier start is torn down first; a failure here is only
        // logged as a failure event and the new start goes on.
        try {
            speechRecognizer?.stopListening()
            speechRecognizer?.cancel()
            speechRecognizer?.destroy()
            speechRecognizer = null
        } catch (e: Exception) {
            Analytics4.logEvent(context, "DC_speech_recognize_failure")
            e.printStackTrace()
        }
        results.clear()

        speechRecognizer = createRecognizer(context)
        // Returning here leaves listening unchanged, so a failed creation doesn't mark a session
        // as running.
        if (speechRecognizer == null) {
            return
        }
        // Only the first start of a session stores the callbacks and settings. A start while
        // already listening swaps in a new recognizer and starts it with the stored settings.
        if (listening.compareAndSet(false, true)) {
            this.language = language
            this.secondaryLanguage = secondaryLanguage
            this.partialResults = partialResults
            this.firstResultCallback = firstResultCallback
            this.finalResultsCallback = finalResultsCallback
            this.callingPackage = context.packageName
            this.partialResultCallback = partialResultCallback
            retry()
        } else {
            retry()
        }
    }

    override suspend fun stop(context: Context?) {
        // Only the call that flips listening from true to false acts, so repeated stops do
        // nothing.
        if (listening.compareAndSet(true, false)) {
            Logger3.debug(TAG, "stopSpeech:$state, size:${results.size}")
            runSafely {
                speechRecognizer?.stopListening()
            }
            // Delivers now only if the session already reached 3 or 4; otherwise a later onError
            // or handleResults delivers, since they check for the 5 set below.
            if ((state == 3) || (state == 4)) {
                Logger3.debug(TAG, "stopSpeech:return:${results.size}")
                finalResultsCallback?.invoke(results)
            }
            state = 5
        }
    }

    override fun onBeginningOfSpeech() {
        Logger3.debug(TAG, "RecognitionListener#onBeginningOfSpeech")
    }
    override fun onBufferReceived(bs: ByteArray?) {
        Logger3.debug(TAG, "RecognitionListener#onBufferReceived")
    }

    /**
     * Called after the user stops speaking.
     */
    override fun onEndOfSpeech() {
        Logger3.debug(TAG, "RecognitionListener#onEndOfSpeech, ${listening.get()}")
        // While still listening this changes nothing; once stop has cleared listening, state 4
        // lets a later onError or handleResults deliver the list.
        if (!listening.get()) {
            state = 4
        }
    }

    override fun onError(error: Int) {
        Logger3.debug(TAG, "RecognitionListener#onError  error=$error, $state, sttStatus:${listening.get()}")
        // On Android 12 and later, a client error during a pending restart is treated as coming
        // from the recognizer being replaced: the 500 ms timer is re-armed and nothing else
        // happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (error == SpeechRecognizer.ERROR_CLIENT && restartPending) {
                handler.removeCallbacks(restartRunnable)
                // clear the pending flag after 500ms
                handler.postDelayed(restartRunnable, 500)
                return
            }
        }

        // After stop (5) or end of speech (4), an error ends the session by delivering the list.
        // Otherwise, while listening, any error except missing permission or too many requests
        // rebuilds and restarts the recognizer, and a successful restart returns here. All other
        // cases fall through to state 3, so a later stop still delivers.
        if (state == 5 || state == 4) {
            Logger3.debug(TAG, "onError:return:${results.size}")
            finalResultsCallback?.invoke(results)
        } else {
            if (error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS && error != SpeechRecognizer.ERROR_TOO_MANY_REQUESTS && listening.get()) {
                val retry = cancelAndRetry()
                if (retry) {
                    return
                } else {
                    Logger3.debug(TAG, "retry failed.")
                }
            }
        }
        state = 3
        // The numeric error code is logged as the reason.
        Analytics4.logEvent(
            context,
            "DC_speech_recognize_failure",
            mapOf(
                "reason" to error.toString(),
            )
        )
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
        Logger3.debug(TAG, "RecognitionListener#onEvent")
    }
    override fun onPartialResults(bundle: Bundle?) {
        // "results_recognition" is the SpeechRecognizer.RESULTS_RECOGNITION key; only the top
        // hypothesis is forwarded, or an empty string when there is none.
        val partialResult = bundle?.getStringArrayList("results_recognition")
        val recognition = if (!partialResult.isNullOrEmpty()) partialResult[0] else ""
        Logger3.debug(TAG, "onPartialResults:$recognition")
        partialResultCallback?.invoke(recognition)
    }

    /**
     * 顾名思义， 准备好了说话
     */
    override fun onReadyForSpeech(params: Bundle?) {
        Logger3.debug(TAG, "RecognitionListener#onReadyForSpeech")
        // From here on ERROR_CLIENT is handled like any other error.
        restartPending = false
        state = 1
    }

    override fun onResults(bundle: Bundle?) {
        // detectLanguage suspends, so handling runs in a main-thread coroutine; the success event
        // is logged only after the results are handled.
        MainScope().launch {
            handleResults(bundle)
            Analytics4.logEvent(
                context,
                "DC_speech_recognize_success",
            )
        }
    }

    override fun onRmsChanged(rmsdB: Float) {
    }

    private suspend fun handleResults(bundle: Bundle?) {
        val recognitionBundle = bundle?.getStringArrayList("results_recognition")
        // "confidence_scores" is the SpeechRecognizer.CONFIDENCE_SCORES key.
        val confidenceScores = bundle?.getFloatArray("confidence_scores")

        // Also true when both arrays are absent. Example: 3 hypotheses with 3 scores adds every
        // non-empty one; 3 hypotheses with no scores adds only the first.
        val scoreSizeMatched = recognitionBundle?.size == confidenceScores?.size
        Logger3.debug(TAG, "onResults:${scoreSizeMatched}, $state ${recognitionBundle?.size}")
        if (!scoreSizeMatched) {
            val resStr = if (!recognitionBundle.isNullOrEmpty()) recognitionBundle[0]
            else ""
            val language = detectLanguage(resStr)

            results.add(Pair(language, resStr))

            // Fires only when the list grows from empty to one entry, so at most once per start
            // call.
            if (results.size == 1) {
                firstResultCallback?.invoke(results[0])
            }
        } else {
            recognitionBundle?.let {
                recognitionBundle.forEachIndexed { index, it ->
                    if (it.isNotEmpty()) {
                        Logger3.debug(TAG, "onResults:$it, ${confidenceScores?.get(index)}")
                        val resStr = it
                        val language = detectLanguage(resStr)

                        results.add(Pair(language, resStr))

                        if (results.size == 1) {
                            firstResultCallback?.invoke(results[0])
                        }
                    }
                }
            }
            // Scored results are delivered right away, whatever the state.
            finalResultsCallback?.invoke(results)
        }
        // If stop, an unretried error or end of speech has already happened, the list is delivered
        // on the main dispatcher as well.
        if (state == 5 || state == 3 || state == 4) {
            withContext(Dispatchers.Main) {
                Logger3.debug(TAG, "onResults 2 :return:${results.size}")
                finalResultsCallback?.invoke(results)
            }
        }
        // Unscored results end the recognizer's session without a final callback, so a later
        // stop delivers what was collected.
        if (!scoreSizeMatched && listening.get()) {
            state = 4
        }
    }

    private suspend fun detectLanguage(resStr: String): String {
        val language = identifierLanguage(resStr)
        // A null from identifierLanguage falls back to the primary language of the latest intent.
        return language ?: currentLanguage
    }

    private fun createRecognizer(context: Context): SpeechRecognizer? {
        // This setting holds the user's selected recognition service as a flattened component
        // name; a missing or unparseable value leads to discovery below.
        val recognitionServicePackage =
            Settings.Secure.getString(context.contentResolver, "voice_recognition_service")
        var componentName = if (recognitionServicePackage != null) {
            ComponentName.unflattenFromString(recognitionServicePackage)
        } else {
            null
        }
        if (componentName != null) {
            return SpeechRecognizer.createSpeechRecognizer(context, componentName)
        }

        val intent = Intent(RecognitionService.SERVICE_INTERFACE)
        val packageManager = context.packageManager
        // Installed RecognitionService implementations are scanned twice: first for a class name
        // containing "tts", then for one containing "google", ignoring case.
        val resolveInfos = packageManager.queryIntentServices(intent, 0)

        // 优先选择 tts 服务
        for (resolveInfo in resolveInfos) {
            val serviceInfo = resolveInfo.serviceInfo ?: continue
            if (serviceInfo.name.contains("tts", ignoreCase = true)) {
                componentName = ComponentName(serviceInfo.packageName, serviceInfo.name)
                break
            }
        }

        // 如果没有 tts 服务，则尝试选择 Google 服务
        if (componentName == null) {
            for (resolveInfo in resolveInfos) {
                val serviceInfo = resolveInfo.serviceInfo ?: continue
                if (serviceInfo.name.contains("google", ignoreCase = true)) {
                    componentName = ComponentName(serviceInfo.packageName, serviceInfo.name)
                    break
                }
            }
        }

        // If neither scan matched, componentName is null, and createSpeechRecognizer then uses the
        // default recognition service.
        return SpeechRecognizer.createSpeechRecognizer(context, componentName)
    }

    override fun release() {
        Logger3.debug(TAG, "RecognitionListener#release")
        // Clearing listening first means that callbacks arriving after release don't trigger a
        // restart.
        listening.set(false)
        runSafely {
            speechRecognizer?.destroy()
            speechRecognizer = null
        }
        state = 0
    }

    private fun buildIntent(
        callingPackage: String,
        language: String,
        secondaryLanguage: String?,
        partialResults: Boolean
    ): Intent {
        // Example: language "fr" with no secondary language gives the additional languages ["fr",
        // "en"].
        val secondaryLanguage = secondaryLanguage ?: "en"
        // Side effect: this records the language that detectLanguage falls back to.
        currentLanguage = language
        Logger3.debug(TAG, "start intent:${language}, $secondaryLanguage")
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults)
        intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", arrayOf(language, secondaryLanguage))
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
        intent.putExtra("calling_package", callingPackage)
        return intent
    }

    private fun cancelAndRetry(): Boolean {
        runSafely {
            speechRecognizer?.stopListening()
            speechRecognizer?.destroy()
        }
        // A destroyed recognizer can't listen again, so the retry gets a new one.
        speechRecognizer = createRecognizer(context)
        // Gives false only when no recognizer exists, which makes onError fall through to the
        // failure path.
        return retry()
    }

    /**
     * Exceptions are printed and swallowed so that callers carry on with their next step.
     */
    private fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun retry(): Boolean {
        val recognizer = speechRecognizer ?: return false

        Logger3.debug(TAG, "retry, $language, $secondaryLanguage, $partialResults")

        // 2 marks a recognizer that has been started but has not yet reported ready.
        state = 2
        restartPending = true // BEFORE START LISTENING.
        runSafely {
            // The listener is attached again on every start because each restart uses a newly
            // created recognizer.
            recognizer.setRecognitionListener(this)
            recognizer.startListening(
                buildIntent(
                    callingPackage = callingPackage,
                    language = language,
                    secondaryLanguage = secondaryLanguage,
                    partialResults = partialResults,
                )
            )
        }
        // runSafely swallows exceptions, so this is true even if startListening threw.
        return true
    }
}
