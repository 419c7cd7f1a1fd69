/*
 * Takes an audio file shared into the app and checks its duration and size. It sends the file's
 * bytes, base64-encoded, to a speech recognition client, then translates the joined transcript.
 * Each stage is reported through three LiveData holders. The host Application supplies settings,
 * the API key, translation and event logging; each of these calls goes through invokeSetting,
 * which looks up a public method by name on the Application's runtime class. Callers get a content
 * Uri from extractSharedAudioUri, then pass it to recognizeAudio. That method does its blocking
 * reads and recognition on the calling thread and publishes only through postValue.
 */
package unnamed

import android.app.Application
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import com.lorrovia.speech2text.restapi.GoogleSttBean
import com.lorrovia.speech2text.restapi.TransResult
import com.google.gson.Gson
import java.io.FileInputStream
import java.util.HashMap
import java.util.Locale

class SpeechToTextViewModel(application: Application) : AndroidViewModelBase(application) {
    /**
     * Holds the recognition outcome. translationLiveData and pairLiveData are filled inside
     * translateTranscript, and pairLiveData only when a translation succeeds.
     */
    private val resultLiveData by lazy { MutableLiveData<Result<GoogleSttBean>>() }
    private val translationLiveData by lazy { MutableLiveData<Result<TransResult>>() }
    private val pairLiveData by lazy { MutableLiveData<Pair<GoogleSttBean, TransResult>>() }
    class SizeExceededException : Exception()
    class DurationExceededException : Exception()
    class EmptyTranscriptException : Exception()

    /**
     * Returns EXTRA_STREAM only when the intent's MIME type starts with "audio" and the Uri scheme
     * starts with "content"; intent.data and EXTRA_TEXT are only logged. The enter event is logged
     * on every call, with an empty authority when there is no stream.
     */
    fun extractSharedAudioUri(intent: Intent): Uri? {
        // 处理分享进来的音频文件
        val data = intent.data
        val stream: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val type = intent.type
        val authority = stream?.authority ?: ""
        Logger.log(TAG, "MainActivity#data=${data}\tstream=$stream\ttext=${text}\ttype=${type}")
        logEvent(EVENT_SPEECH_RECOGNIZE_ENTER, hashMapOf("authority" to authority))
        if (type?.startsWith("audio") == true) {
            val scheme = stream?.scheme
            if (stream != null && scheme != null && scheme.startsWith("content")) {
                return stream
            }
        }
        return null
    }

    @JvmName("pairLiveDataOf")
    fun getPairLiveData(): MutableLiveData<Pair<GoogleSttBean, TransResult>> {
        return pairLiveData
    }

    @JvmName("resultLiveDataOf")
    fun getResultLiveData(): MutableLiveData<Result<GoogleSttBean>> {
        return resultLiveData
    }

    @JvmName("translationLiveDataOf")
    fun getTranslationLiveData(): MutableLiveData<Result<TransResult>> {
        return translationLiveData
    }

    fun recognizeAudio(audioUri: Uri) {
        // Falls back to "en-US" when the host returns no text language or a value that is not a
        // String.
        val language = getTextLanguage() ?:"en-US"
        val result: Result<GoogleSttBean> = try {
            val audioInfo = checkAudio(audioUri)
            audioInfo.languageCode = language
            // 100: passed, 200: duration over limit, 300: size over limit
            if (audioInfo.state != 100) {
                when (audioInfo.state) {
                    200 -> resultLiveData.postValue(Result.failure(DurationExceededException()))
                    300 -> resultLiveData.postValue(Result.failure(SizeExceededException()))
                }
                return
            }
            val bean = readAudioAndRecognize(audioInfo)
            logEvent(EVENT_SPEECH_RECOGNIZE_SUCCESS, hashMapOf("language" to language))
            val text = StringBuilder()
            // Joins the first alternative of every result with no separator, and null results or
            // alternatives add nothing. For example, "hello" and " world" give "hello world".
            bean.results?.forEach {
                val transcript = it?.alternatives
                    ?.firstOrNull()?.transcript
                text.append(transcript?:"")
            }
            if (!TextUtils.isEmpty(text.toString())) {
                // Translation runs synchronously and catches its own errors. Its postValue calls
                // come before the one for the recognition result, and it never turns this success
                // into a failure.
                translateTranscript(text.toString(), bean)
                Result.success(bean)
            } else {
                Result.failure(EmptyTranscriptException())
            }
        } catch (e: Exception) {
            // Reached when checkAudio fails, for example on a Uri that cannot be opened. Also
            // reached on a read error, a missing API key or a failed recognition call.
            e.printStackTrace()
            logEvent(EVENT_SPEECH_RECOGNIZE_ERROR, hashMapOf("language" to language))
            Result.failure(e)
        }
        resultLiveData.postValue(result)
    }

    fun getApiKey(): String? = invokeSetting("getGoogleSpeechToTextKey") as? String

    /**
     * Reads the duration in milliseconds, the MIME type and the sample rate from the metadata,
     * then the byte size from a file descriptor. It sets state 100, 200 or 300. Duration is
     * checked first, so a file over both limits gets 200.
     */
    fun checkAudio(uri: Uri): AudioInfo {
        val audioInfo = AudioInfo(uri)
        val application = getApplication<Application>()
        val metaDataCollector = MediaMetadataRetriever()
        var duration = 0
        // release runs in finally, so the retriever is freed even when setDataSource throws; that
        // exception still reaches the caller.
        try {
            metaDataCollector.setDataSource(application, uri)
            // A missing or non-numeric duration becomes 0, which then fails the duration check
            // with state 200.
            duration =
                metaDataCollector.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toIntOrNull() ?: 0
            var mimeType = metaDataCollector.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
            )
            val sampleRate = metaDataCollector.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_SAMPLERATE,
            )
            Logger.log(TAG, "checkAudio, mimeType:$mimeType, sampleRate:$sampleRate")
            audioInfo.duration = duration.toLong()
            audioInfo.mimeType = mimeType
            // A sample rate that does not parse is stored as null instead of failing the check.
            audioInfo.sampleRate = sampleRate?.let {
                try {
                    it.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        } finally {
            metaDataCollector.release()
        }
        var size: Int? = null
        // A null descriptor leaves size null, which fails the size check below with state 300.
        application.contentResolver.openFileDescriptor(uri, "r")
            .also {
                size = it?.statSize?.toInt()
                it?.close()
            }
        when {
            (duration !in 1 until MAX_DURATION) -> {
                val errorMsg = "duration $duration over limit($MAX_DURATION)"
                logEvent(EVENT_SPEECH_RECOGNIZE_AUTHORITY_ERROR, hashMapOf("errorMessage" to errorMsg))
                Logger.log(TAG, errorMsg)
                audioInfo.state = 200
            }
            (size == null || size !in 1 until MAX_SIZE) -> {
                val errorMsg = "size $size over limit($MAX_SIZE)"
                logEvent(EVENT_SPEECH_RECOGNIZE_AUTHORITY_ERROR, hashMapOf("errorMessage" to errorMsg))
                Logger.log(TAG, errorMsg)
                audioInfo.state = 300
            }
            else -> {
                logEvent(EVENT_SPEECH_RECOGNIZE_AUTHORITY_SUCCESS)
                audioInfo.state = 100
            }
        }
        return audioInfo
    }

    /**
     * Posts success to both translation and pair LiveData only when the translation text is
     * non-empty. A null or empty result posts a failure carrying the result's errorMessage, which
     * may be null.
     */
    fun translateTranscript(transcript: String, bean: GoogleSttBean) {
        try {
            val result = translateResult(transcript, bean)
            if (!TextUtils.isEmpty(result?.translation)) {
                getTranslationLiveData().postValue(Result.success(result!!))
                getPairLiveData().postValue(bean to result)
                logEvent(EVENT_SPEECH_TRANSLATE_SUCCESS)
            } else {
                getTranslationLiveData().postValue(Result.failure(Exception(result?.errorMessage)))
                logEvent(
                    EVENT_SPEECH_TRANSLATE_ERROR,
                    hashMapOf("errorMessage" to (result?.errorMessage ?: ""))
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            getTranslationLiveData().postValue(Result.failure(e))
            logEvent(EVENT_SPEECH_TRANSLATE_ERROR, hashMapOf("errorMessage" to (e.message ?: "")))
        }
    }

    /**
     * The host's translate method takes the transcript, source and target as three Strings, and
     * source is always passed as null. Target is the host's edit language or, failing that, the
     * default locale's language code. The returned value's string form is parsed as JSON into
     * TransResult, and its text and language fields are then set to the values used for the
     * request. A null return gives null.
     */
    private fun translateResult(transcript: String, bean: GoogleSttBean): TransResult? {
        val sourceLanguage: String? = null
        val targetLanguage: String = (getEditLanguage()
            ?: Locale.getDefault().language)
        Logger.log(TAG, "sourceLanguage=$sourceLanguage  targetLanguage=$targetLanguage")
        val translation = invokeSetting(
            "translate",
            arrayOf<Class<*>>(String::class.java, String::class.java, String::class.java),
            transcript,
            sourceLanguage,
            targetLanguage
        )?.toString()
        Logger.log(TAG, "translate-result==${translation}")
        return translation?.let { Gson().fromJson(it, TransResult::class.java) }?.apply {
            text = transcript
            this.sourceLanguage = sourceLanguage
            this.targetLanguage = targetLanguage
        }
    }

    private fun requestGoogleStt(opusByteArray: ByteArray, audioInfo: AudioInfo): GoogleSttBean {
        // NO_WRAP keeps the encoded audio free of line breaks.
        val base64 = Base64.encodeToString(opusByteArray, Base64.NO_WRAP)
        val googleSttApiKey = getApiKey() ?: throw Exception("google key is null")
        return GoogleSttClient(googleSttApiKey).recognize(base64, audioInfo)
    }

    /**
     * Loads the whole file into memory; checkAudio has already held it under MAX_SIZE bytes. use
     * closes the descriptor after reading.
     */
    private fun readAudioAndRecognize(audioInfo: AudioInfo): GoogleSttBean {
        val application = getApplication<Application>()
        val opusFile = application.contentResolver.openFileDescriptor(audioInfo.audioUri, "r")
        if (opusFile != null) {
            val bytes = opusFile.use { FileInputStream(it.fileDescriptor).readBytes() }
            return requestGoogleStt(bytes, audioInfo)
        }
        throw Exception("opus uri not found File")
    }

    private fun logEvent(event: String, map: HashMap<String, String> = HashMap()) {
        invokeSetting("logEvent", arrayOf<Class<*>>(String::class.java, HashMap::class.java), event, map)
    }

    private fun getEditLanguage(): String? = invokeSetting("readEditLanguage") as? String

    private fun getTextLanguage(): String? = invokeSetting("readTextLanguage") as? String

    /**
     * getMethod finds only public methods, inherited ones included, that match the name and
     * parameter types exactly. An empty parameterTypes reaches a no-argument method. A missing
     * method throws NoSuchMethodException, and exceptions from the target arrive wrapped in
     * InvocationTargetException.
     */
    private fun invokeSetting(
        name: String,
        parameterTypes: Array<Class<*>> = emptyArray(),
        vararg args: Any?
    ): Any? {
        val application = getApplication<Application>()
        val method = application.javaClass.getMethod(name, *parameterTypes)
        return method.invoke(application, *args)
    }

    companion object {
        private const val TAG = "SpeechToText"
        /**
         * Duration limit in milliseconds, compared with the metadata duration in checkAudio.
         */
        const val MAX_DURATION = 60000
        private const val MAX_SIZE: Int = 10 * 1024 * 1000
        private const val EVENT_SPEECH_RECOGNIZE_ENTER = "TB_speech_recognize_enter"
        private const val EVENT_SPEECH_RECOGNIZE_AUTHORITY_ERROR = "TB_speech_authority_error"
        private const val EVENT_SPEECH_RECOGNIZE_AUTHORITY_SUCCESS = "TB_speech_authority_success"
        private const val EVENT_SPEECH_RECOGNIZE_SUCCESS = "TB_speech_recognize_success"
        private const val EVENT_SPEECH_RECOGNIZE_ERROR = "TB_speech_recognize_error"
        private const val EVENT_SPEECH_TRANSLATE_SUCCESS = "TB_speech_translate_success"
        private const val EVENT_SPEECH_TRANSLATE_ERROR = "TB_speech_translate_error"
    }
}
