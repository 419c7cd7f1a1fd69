package unnamed

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorrovia.translate.speech.longrecognize.AudioToTextInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The streaming speech recognizer of the app's server: start opens a session, send streams one
 * chunk of audio to it, stop ends it. Answers (AudioToTextInfo) go to the session's callback; the
 * calls run one after another on one thread, so chunks arrive in order.
 */
object SpeechClient {
    private val executor = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    @Volatile
    private var callback: RecognitionCallback? = null

    @Volatile
    private var session: String? = null

    fun start(callback: RecognitionCallback) {
        this.callback = callback
        session = UUID.randomUUID().toString()
    }

    fun send(deviceId: String, audioInfo: AudioInfo) {
        val id = session ?: return
        val body = JsonObject().apply {
            addProperty("session", id)
            addProperty("deviceId", deviceId)
            addProperty("encoding", audioInfo.encoding)
            addProperty("sampleRateHertz", audioInfo.sampleRateHertz)
            addProperty("languageCode", audioInfo.languageCode)
            addProperty("interimResults", audioInfo.interimResults)
            addProperty("audioContent", Base64.encodeToString(audioInfo.audioContent, Base64.NO_WRAP))
        }
        executor.execute { post("v1/speech/stream", body, callback, false) }
    }

    fun stop() {
        val id = session ?: return
        session = null
        val cb = callback
        val body = JsonObject().apply { addProperty("session", id) }
        executor.execute { post("v1/speech/stream/finish", body, cb, true) }
    }

    private fun post(path: String, body: JsonObject, cb: RecognitionCallback?, last: Boolean) {
        try {
            val request = Request.Builder()
                .url(ApiUrls.baseUrl + path)
                .post(gson.toJson(body).toRequestBody(jsonType))
                .build()
            client.newCall(request).execute().use { response ->
                val json = response.body?.string()
                if (!response.isSuccessful || json == null) throw Exception("speech server: ${response.code}")
                val info = gson.fromJson(json, AudioToTextInfo::class.java)
                if (info?.results?.isNotEmpty() == true) cb?.onResult(info)
            }
            if (last) cb?.onCompleted()
        } catch (e: Exception) {
            cb?.onError(e)
        }
    }
}
