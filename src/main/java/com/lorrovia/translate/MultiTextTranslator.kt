/*
 * Translates a batch of texts into one target language and returns the outcome as a Result.
 * Instances come only from Builder, which requires a target language and a text list. execute
 * signs a request, sends it through the shared ApiService and maps the response to a Result. A
 * second path reads a raw HTTP response body as UTF-8 and parses its JSON into the same Result
 * shape. In both paths success means a code of 1000, and the original text list is kept alongside
 * the translations.
 */
package com.lorrovia.translate

import android.content.Context
import androidx.annotation.Keep
import com.lorrovia.dictionary.http.ApiService
import com.lorrovia.translate.ui.dictionary.translate.TranslateRequest
import com.lorrovia.translate.ui.dictionary.translate.TranslateResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import unnamed.ApiUrls
import unnamed.ServiceLocator2
import unnamed.SignedRequestUtils

@Keep
class MultiTextTranslator private constructor(
    private val context: Context,
    private val sourceLanguage: String?,
    private val targetLanguage: String,
    private val texts: ArrayList<String>
) {

    /**
     * Opens a POST to the URL from ApiUrls with a JSON content type, a 6 s connect timeout and an
     * 8 s read timeout. It reads the whole body into a Result and then disconnects.
     */
    private fun connect(): Result {
        val url = URL(ApiUrls.translateUrl(context))
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = REQUEST_METHOD
        connection.setRequestProperty("content-type",
            CONTENT_TYPE
        )
        connection.connectTimeout = CONNECT_TIME_OUT
        connection.readTimeout = READ_TIME_OUT
        connection.defaultUseCaches = true
        connection.doOutput = true
        connection.outputStream.close()
        val result: Result
        val inputStream = connection.inputStream
        result = readInputStream(inputStream)
        inputStream.close()
        connection.disconnect()
        return result
    }

    /**
     * For example, {"code":1000,"result":{"texts":["hola","adiós"]}} yields translations [hola,
     * adiós], valueCode 1000 and isSuccess true, with valueMessage null.
     */
    private fun parserJson(input: String): Result {
        val json = JSONObject(input)
        // A missing code becomes 0, which never equals 1000, so such a response is reported as a
        // failure.
        val code = if (json.has("code")) json.getInt("code") else 0
        val message: String? = if (json.has("message")) json.getString("message") else null
        var texts: JSONArray? = null
        if (json.has("result")) {
            texts = json.getJSONObject("result").getJSONArray("texts")
        }
        val translations = ArrayList<String>()
        // Without a result object the count is 0, so the loop is skipped and translations stays
        // empty.
        val toRange = texts?.length() ?: 0
        for (i in 0 until toRange) {
            val text = texts?.getString(i)
            if (text != null) translations.add(text)
        }
        return Result(sourceLanguage, targetLanguage, this.texts, translations, code, message)
    }

    private fun readInputStream(inputStream: InputStream): Result {
        val bytes = inputStream.readBytes()
        val text: String = String(bytes, Charsets.UTF_8)
        return parserJson(text)
    }

    suspend fun execute(): Result {
        // The request is signed with the target language and carries the timestamp, app id,
        // signature and nonce that the API call needs.
        val request = SignedRequestUtils.createRequest(context, targetLanguage!!)
        val apiService: ApiService = ServiceLocator2.apiService()
        val response: TranslateResponse = apiService.translate(
            request.timestamp, request.appId, request.signature, request.nonce,
            TranslateRequest(targetLanguage, texts)
        )
        // A null data or null texts list becomes an empty list. No message is passed, so
        // valueMessage is null and success depends only on response.code.
        val texts = response.data?.texts ?: emptyList()
        return Result(sourceLanguage, targetLanguage, this.texts, texts, response.code)
    }

    class Builder constructor(private val context: Context) {
        private var sourceLanguage: String? = null
        private var targetLanguage: String? = null
        private var texts: ArrayList<String>? = null

        fun build(): MultiTextTranslator {
            // build fails fast with a NullPointerException when the target language or the texts
            // were never set; the source language may stay null.
            val targetLanguage = this.targetLanguage ?: throw NullPointerException("targetLanguage can`t null.")
            val texts = this.texts ?: throw NullPointerException("text can`t null.")
            return MultiTextTranslator(context, sourceLanguage, targetLanguage, texts)
        }

        fun setSourceLanguage(sourceLanguage: String?): Builder {
            this.sourceLanguage = sourceLanguage
            return this
        }

        fun setTargetLanguage(targetLanguage: String): Builder {
            this.targetLanguage = targetLanguage
            return this
        }

        fun setTexts(texts: ArrayList<String>): Builder {
            this.texts = texts
            return this
        }
    }

    /**
     * isSuccess is computed from valueCode once, at construction, unless a caller passes it
     * explicitly. Neither path in this class sets isCache, so it stays false.
     */
    data class Result(
        val sourceLanguage: String?,
        val targetLanguage: String,
        val texts: ArrayList<String>,
        val translations: List<String> = emptyList(),
        val valueCode: Int = 0,
        val valueMessage: String? = null,
        val isCache: Boolean = false,
        val isSuccess: Boolean = valueCode == 1000
    )

    companion object {
        private const val BASE_URL = "https://api.translasion.com/v2/translate"
        private const val REQUEST_METHOD = "POST"
        private const val CONNECT_TIME_OUT = 6000
        private const val READ_TIME_OUT = 8000
        private const val CONTENT_TYPE = "application/json"
    }

}
