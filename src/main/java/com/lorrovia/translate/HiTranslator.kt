/*
 * Sends one text to the translate endpoint through ServiceLocator2's API service, with a request
 * signed by SignedRequestUtils, and wraps the reply in a Result. Instances come from Builder,
 * which requires a target language and a text.
 */
package com.lorrovia.translate

import android.content.Context
import com.lorrovia.translate.ui.dictionary.translate.TranslateRequest
import unnamed.ServiceLocator2
import unnamed.SignedRequestUtils

/**
 * Translates one text on the app server. A network or HTTP failure throws.
 */
class HiTranslator private constructor(
    private val context: Context,
    private val sourceLanguage: String?,
    private val targetLanguage: String,
    private val text: String
) {

    suspend fun execute(): Result {
        val request = SignedRequestUtils.createRequest(context, targetLanguage)
        val response = ServiceLocator2.apiService().translate(
            request.timestamp, request.appId, request.signature, request.nonce,
            TranslateRequest(targetLanguage, listOf(text))
        )
        // Success means the reply code is 1000; the translation is the first returned text, or
        // null when data or texts is null or empty.
        return Result(response.code == 1000, response.data?.texts?.firstOrNull(), response.message)
    }

    class Result(private val success: Boolean, private val translation: String?, private val message: String?) {
        fun isSuccessful(): Boolean = success
        fun errorMessage(): String? = message
        fun translatedText(): String? = translation
    }

    class Builder(private val context: Context) {
        private var sourceLanguage: String? = null
        private var targetLanguage: String? = null
        private var text: String? = null

        fun sourceLanguage(language: String?): Builder = apply { sourceLanguage = language }
        fun targetLanguage(language: String): Builder = apply { targetLanguage = language }
        fun text(text: String): Builder = apply { this.text = text }

        /**
         * Throws NullPointerException when targetLanguage or text was never set; sourceLanguage
         * may stay null.
         */
        fun build(): HiTranslator = HiTranslator(
            context,
            sourceLanguage,
            targetLanguage ?: throw NullPointerException("targetLanguage can`t null."),
            text ?: throw NullPointerException("text can`t null.")
        )
    }
}
