package com.lorrovia.dictionary.http

import com.lorrovia.translate.ui.dictionary.chat.ChatComplete
import com.lorrovia.translate.ui.dictionary.chat.ChatRequest
import com.lorrovia.translate.ui.dictionary.translate.TranslateRequest
import com.lorrovia.translate.ui.dictionary.translate.TranslateResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The app server's API. Every call is signed (see SignedRequestUtils).
 */
interface ApiService {

    /** Translates texts into one target language; code 1000 is success. */
    @POST("v2/translate")
    suspend fun translate(
        @Header("timestamp") timestamp: String,
        @Header("appId") appId: String,
        @Header("signature") signature: String,
        @Header("nonce") nonce: String,
        @Body request: TranslateRequest
    ): TranslateResponse

    /** OCR upload: multipart form "to" (language) and "image" (JPEG); code 1000 is success. */
    @POST("v2/ocr")
    suspend fun recognizeImage(
        @Header("signature") signature: String,
        @Header("packageName") packageName: String,
        @Header("versionCode") versionCode: String,
        @Header("timeStamp") timeStamp: String,
        @Body body: okhttp3.MultipartBody
    ): com.lorrovia.dictionary.http.data.OcrResponse

    /** Dictionary entry of a word from one language into another; code 1000 is success. */
    @retrofit2.http.GET("v2/dictionary")
    suspend fun dictionary(
        @Header("timestamp") timestamp: String,
        @Header("appId") appId: String,
        @Header("signature") signature: String,
        @Header("nonce") nonce: String,
        @retrofit2.http.Query("text") text: String,
        @retrofit2.http.Query("from") from: String,
        @retrofit2.http.Query("to") to: String
    ): com.lorrovia.translate.ui.dictionary.info.DictionaryData

    /** GPT chat completion of the request's messages. */
    @POST("v2/chat/completions")
    suspend fun chatCompletions(
        @Header("timestamp") timestamp: String,
        @Header("appId") appId: String,
        @Header("signature") signature: String,
        @Header("nonce") nonce: String,
        @Body request: ChatRequest
    ): ChatComplete
}
