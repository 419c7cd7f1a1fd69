/*
 * Sends base64 OGG Opus audio to a speech recognition REST endpoint and parses the JSON reply into
 * GoogleSttBean. recognize builds the body with buildRequestJson, posts it synchronously and
 * throws on failure.
 */
package unnamed

import com.lorrovia.speech2text.restapi.GoogleSttBean
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.concurrent.TimeUnit

class GoogleSttClient(val apiKey:String) {

    // The speech REST host, from the setting "speech.server.url" (tests and the start command set it).
    private val baseUrl: String get() = System.getProperty("speech.server.url", "https://speech.googleapis.com/")


    fun buildRequestJson(content: String, audioInfo: AudioInfo): String {

        // The content is inserted as is; a null languageCode becomes en-US, and encoding and the
        // 16000 Hz rate are fixed.
        return  """
            {
            	"audio": {
            		"content": "$content"
            	},
            	"config": {
            		"encoding": "OGG_OPUS",
            		"sampleRateHertz": 16000,
            		"languageCode": "${audioInfo.languageCode ?: "en-US"}",
            		"model": "command_and_search",
                    "enable_automatic_punctuation":true
            	}
            }
        """.trimIndent()
    }

    @Throws(Exception::class)
    fun recognize(base64Content: String, audioInfo: AudioInfo): GoogleSttBean {
        val payload = buildRequestJson(base64Content,audioInfo = audioInfo)
        val requestBody = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request: Request = Request.Builder()
            .url("${baseUrl}v1p1beta1/speech:recognize?key=$apiKey".toHttpUrl())
            .post(requestBody)
            .build()
        // A new client per call with a 24-second limit on the whole call; execute blocks, so
        // callers must stay off the main thread.
        val client = OkHttpClient.Builder()
            .callTimeout(24000, TimeUnit.MILLISECONDS)
            .build()
        val response: Response = FirebasePerfOkHttpClient.execute(client.newCall(request))
        val json =response.body?.string()
        // A non-2xx status or missing body throws with the HTTP reason text.
        if(!response.isSuccessful||json==null){
            throw  Exception(response.message)
        }

        return Gson().fromJson(json,GoogleSttBean::class.java)
    }


}
