/*
 * Runs a streaming speech recognition session. A recorder captures audio and each chunk is sent to
 * SpeechClient, while the client's callbacks post messages to a handler on a dedicated receiver
 * thread. That handler keeps the top final transcript of each result in finalResults and reports
 * the first one through the result callback. When recognition completes, a copy of all transcripts
 * goes to the finish callback; a failure sends an empty list instead. Both happen only when no
 * session is streaming. start and stop are guarded by the isStreaming flag, so repeated calls do
 * nothing, and release stops everything and clears the callbacks.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.lorrovia.translate.speech.longrecognize.AudioToTextInfo
import com.lorrovia.translate.speech.longrecognize.InfoAlternative
import com.lorrovia.translate.speech.longrecognize.InfoResult
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withContext

class LongSpeechRecognizer(context: Context) : SpeechService {
    
    /**
     * Used only to log recognition success and failure events.
     */
    private val appContext = context.applicationContext
    
    private var recorder: AudioRecorder? = null
    /**
     * Fetched on the first start and reused afterwards; it is sent with every audio chunk.
     */
    private var deviceId = ""
    private var requestTag = ""
    private var hintPhrase: String? = null
    private var isInterimEnabled = false

    /**
     * Handler on the receiver thread. It is null until initReceiverThread runs and again after
     * quitReceiverThread, and while it is null the posted messages are simply dropped.
     */
    private var resultHandler: Handler? = null

    // 1 = started, 2 = result received, 3 = failed, 4 = completed
    private var grpcStatus = 0
    private var onResultCallback: ((TranslationResult) -> Unit)? = null
    private var onFinishCallback: ((ArrayList<TranslationResult>) -> Unit)? = null
    
    private val stabilityComparator = StabilityComparator()
    private val confidenceComparator = ConfidenceComparator()
    
    /**
     * Chunks are sent on whatever thread the recorder calls back on, while voice end is passed to
     * the receiver thread so the client stop runs there.
     */
    private val voiceCallback = object : VoiceCallback {
        override fun onVoiceStart() {
            // The receiver thread is normally created when the session starts; this only makes
            // sure it exists.
            initReceiverThread()
        }
        
        override fun onVoiceEnd() {
            Logger3.debug(TAG, "onVoiceEnd")
            resultHandler?.sendEmptyMessage(MESSAGE_SEND_STOP_LONG_REQUEST)
        }
        
        override fun onVoiceChunk(data: ByteArray?, length: Int) {
            // Null chunks are dropped without a send.
            if (data != null) sendVoiceChunk(data, length)
        }
    }
    
    private val recognitionCallback = object : RecognitionCallback {
        override fun onError(error: Throwable?) {
            Logger3.error(TAG, "onError:", error)
            grpcStatus = 3
            // The failure only reaches the finish callback through handleMessage, and only if
            // streaming has already stopped.
            resultHandler?.let { it.sendMessage(it.obtainMessage(MESSAGE_RECOGNITION_FAILED)) }
            
            appContext.logEvent(
                "DC_speech_recognize_failure",
                mapOf("reason" to (error?.message ?: "unknown"))
            )
        }
        
        override fun onCompleted() {
            Logger3.debug(TAG, "onCompleted")
            grpcStatus = 4
            resultHandler?.let { it.sendMessage(it.obtainMessage(MESSAGE_RECOGNITION_FINISH)) }
        }
        
        override fun onResult(info: AudioToTextInfo?) {
            if (info == null) return
            
            grpcStatus = 2
            // The info object travels as the message obj and is sorted and collected on the
            // receiver thread.
            resultHandler?.let { it.sendMessage(it.obtainMessage(MESSAGE_HANDLE_RECOGNITION_RESULT, info)) }
            
            appContext.logEvent("DC_speech_recognize_success")
            // A new Gson is built for each result only to produce the verbose log line.
            val json = Gson().toJson(info)
            Logger3.verbose(TAG, json)
        }
    }
    
    /**
     * Pairs of language code and transcript. The list is locked on itself because it is filled on
     * the receiver thread and cleared or copied from other threads.
     */
    private val finalResults = arrayListOf<Pair<String?, String>>()
    /**
     * True from a successful onStartSession until onStopSession. Its compareAndSet calls let only
     * the first of several repeated starts or stops take effect.
     */
    private val isStreaming = AtomicBoolean(false)
    
    override suspend fun start(
        context: Context,
        tag: String,
        hint: String?,
        useInterim: Boolean,
        onResult: ((TranslationResult) -> Unit)?,
        onFinish: ((ArrayList<TranslationResult>) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        if (deviceId.isEmpty()) {
            deviceId = DeviceInfo.deviceId(context)
        }
        
        requestTag = tag
        hintPhrase = hint
        isInterimEnabled = useInterim
        onResultCallback = onResult
        onFinishCallback = onFinish
        
        Logger3.verbose(TAG, "sendVoice, $tag, $hint, $useInterim")
        // If a session is already streaming, the new tag, hint and callbacks above are still
        // stored, but no second session starts.
        onStartSession(context)
    }
    
    override suspend fun stop(context: Context?) {
        onStopSession(context)
    }
    
    private fun startSpeechRecognition() {
        // Status goes back to 1 here, including when sendVoiceChunk restarts the client after a
        // failed send.
        grpcStatus = 1
        SpeechClient.start(recognitionCallback)
    }
    
    private fun initReceiverThread() {
        if (resultHandler == null) {
            val receiverThread = HandlerThread("stt_receiver")
            receiverThread.start()
            // If the looper is null, resultHandler stays null and a later call tries again to
            // create the thread.
            resultHandler = receiverThread.looper?.let { ReceiverHandler(it) }
        }
    }
    
    private fun isRecorderActive(): Boolean {
        return recorder?.isRecording() ?: false
    }
    
    override fun release() {
        // The recorder stops first so no more chunks are sent. The flag is then cleared so a later
        // start can begin, and the client is stopped before the thread quits.
        stopVoiceRecorder()
        isStreaming.set(false)
        stopSpeechSafe()
        quitReceiverThread()
        synchronized(finalResults) { finalResults.clear() }
        requestTag = ""
        hintPhrase = null
        isInterimEnabled = false
        onResultCallback = null
        onFinishCallback = null
    }
    
    private inner class ReceiverHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            this@LongSpeechRecognizer.handleMessage(msg)
        }
    }
    
    /**
     * Runs on the receiver thread, one message at a time.
     */
    private fun handleMessage(message: Message) {
        when (message.what) {
            MESSAGE_HANDLE_RECOGNITION_RESULT -> {
                (message.obj as? AudioToTextInfo)?.let(::handleRecognitionInfo)
            }
            MESSAGE_SEND_STOP_LONG_REQUEST -> {
                Logger3.debug(TAG, "stopLongSpeechSafe")
                stopSpeechSafe()
            }
            MESSAGE_RECOGNITION_FAILED -> {
                // While streaming, a failure is ignored here; onStopSession later sees status 3
                // and posts a finish with whatever was collected.
                if (!isStreaming.get()) {
                    onFinishCallback?.invoke(ArrayList<Pair<String?, String>>())
                }
            }
            MESSAGE_RECOGNITION_FINISH -> {
                if (!isStreaming.get()) {
                    // A copy is passed, so a later release or start does not clear what the
                    // callback holds.
                    onFinishCallback?.invoke(synchronized(finalResults) { ArrayList(finalResults) })
                }
            }
            else -> Unit
        }
    }
    
    private suspend fun onStartSession(context: Context) {
        // Only the change from not streaming to streaming runs the setup below.
        if (isStreaming.compareAndSet(false, true)) {
            Logger3.info(TAG, "onStart.")
            // Transcripts from the previous session are dropped before new ones can arrive.
            synchronized(finalResults) { finalResults.clear() }
            initReceiverThread()
            
            withContext(DispatcherProvider.io()) {
                // The client is started before the recorder begins producing chunks.
                startSpeechRecognition()
                createAndStartRecorder(context)
            }
        }
    }
    
    private suspend fun onStopSession(context: Context?) {
        if (isStreaming.compareAndSet(true, false)) {
            Logger3.info(TAG, "onStop. grpcStatus:$grpcStatus")
            
            withContext(DispatcherProvider.io()) {
                // After completion or failure, the callbacks found isStreaming still true and
                // reported nothing. The finish is posted again now, once the flag is false.
                if (grpcStatus == 4 || grpcStatus == 3) {
                    resultHandler?.let { it.sendMessage(it.obtainMessage(MESSAGE_RECOGNITION_FINISH)) }
                }
                
                // If the recorder is not recording, the client is stopped only when status is 2,
                // and no stop sound is played.
                if (!isRecorderActive()) {
                    if (grpcStatus == 2) {
                        stopSpeechSafe()
                    }
                    return@withContext
                }
                
                // Otherwise the recorder is stopped and released, and the stop sound plays on the
                // main dispatcher if a context was given.
                stopVoiceRecorder()
                
                if (context != null) {
                    withContext(DispatcherProvider.main()) {
                        playStopSound(context)
                    }
                }
            }
        }
    }
    
    private fun playStartSound(context: Context) {
        SoundPlayer.play(context, "ogg/VideoStop.ogg")
    }
    
    private fun playStopSound(context: Context) {
        SoundPlayer.play(context, "ogg/VideoStop.ogg")
    }
    
    private fun createAndStartRecorder(context: Context) {
        // A leftover recorder is stopped first, so only one recorder feeds voiceCallback.
        if (recorder != null) stopVoiceRecorder()
        recorder = AudioRecorder(voiceCallback).apply { start(context) }
        playStartSound(context)
    }
    
    private fun stopSpeechSafe() {
        // Exceptions from stopping the client are printed and swallowed, so release and message
        // handling carry on.
        try {
            SpeechClient.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    private fun quitReceiverThread() {
        // Quitting the looper ends the thread and discards messages still queued on it.
        resultHandler?.looper?.quit()
        resultHandler = null
    }
    
    private fun stopVoiceRecorder() {
        Logger3.debug(TAG, "stopVoiceRecorder:::111")
        recorder?.stop()
        recorder = null
    }
    
    /**
     * Alternatives without a transcript are skipped. The result callback fires only when the list
     * reaches size 1, so the first final transcript of a session is reported there; a second one
     * makes size 2 and is only stored.
     */
    private fun collectFinalAlternative(languageCode: String?, alternative: InfoAlternative) {
        alternative.transcript?.let { transcript ->
            synchronized(finalResults) {
                finalResults.add(languageCode to transcript)
                if (finalResults.size == 1) {
                    onResultCallback?.invoke(finalResults[0])
                }
            }
        }
    }
    
    private fun sendVoiceChunk(data: ByteArray, length: Int) {
        try {
            Logger3.verbose(TAG, "sendVoice, $requestTag, $hintPhrase")
            
            val currentDeviceId = deviceId
            // With no recorder set, the chunk is described as AMR at 8000 Hz.
            val encoding = recorder?.encoding() ?: "AMR"
            val sampleRate = recorder?.sampleRate() ?: 8000
            // Only the first length bytes are sent, in a separate array from the one passed in.
            val audioData = data.copyOf(length)
            val needsRecognition = true
            // The hint is sent as the only language code, or an empty string when there is none.
            val languageCode = arrayListOf(hintPhrase ?: "")
            
            SpeechClient.send(
                currentDeviceId,
                AudioInfo(
                    encoding,
                    sampleRate,
                    requestTag,
                    needsRecognition,
                    audioData,
                    isInterimEnabled,
                    languageCode
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
            Logger3.error(TAG, "sendVoice", e)
            // A failed send restarts the client and resets status to 1; the failed chunk is not
            // sent again.
            startSpeechRecognition()
        }
    }
    
    /**
     * Sorts by stability from highest to lowest, treating missing stability as 0.0, so 0.9 comes
     * before 0.4. Any pair with a null entry compares as equal.
     */
    private class StabilityComparator : Comparator<InfoResult?> {
        override fun compare(o1: InfoResult?, o2: InfoResult?): Int {
            return if (o1 != null && o2 != null) {
                (o2.stability?.toDouble() ?: 0.0).compareTo(o1.stability?.toDouble() ?: 0.0)
            } else 0
        }
    }
    
    /**
     * Sorts by confidence from highest to lowest; any pair with a null entry compares as equal.
     */
    private class ConfidenceComparator : Comparator<InfoAlternative?> {
        override fun compare(o1: InfoAlternative?, o2: InfoAlternative?): Int {
            return if (o1 != null && o2 != null) {
                o2.confidence.toDouble().compareTo(o1.confidence.toDouble())
            } else 0
        }
    }
    
    private fun handleRecognitionInfo(info: AudioToTextInfo) {
        // Sorting puts the most stable result and most confident alternative first, and only those are used;
        // non-final results never reach the callbacks.
        info.results
            ?.sortedWith(stabilityComparator)
            ?.firstOrNull()
            ?.let { result ->
                val languageCode = result.languageCode
                result.alternatives
                    ?.sortedWith(confidenceComparator)
                    ?.firstOrNull()
                    ?.let { alternative ->
                        if (result.isFinal == true) {
                            collectFinalAlternative(languageCode, alternative)
                        }
                    }
            }
    }
    
    companion object {
        private const val TAG = "SpeechViewModel-Long"
        private const val MESSAGE_HANDLE_RECOGNITION_RESULT = 10
        private const val MESSAGE_SEND_STOP_LONG_REQUEST = 11
        private const val MESSAGE_RECOGNITION_FAILED = 12
        private const val MESSAGE_RECOGNITION_FINISH = 13
    }
}
