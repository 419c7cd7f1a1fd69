package unnamed

import android.content.Context
import com.lorrovia.translate.ui.dictionary.info.Data
import com.lorrovia.translate.ui.dictionary.info.DictionaryData
import com.lorrovia.translate.ui.dictionary.translate.TranslateRequest

/**
 * The dictionary requests of the app server. Both translate functions give null when the
 * request fails.
 */

// A signed request for the target language
fun buildRequestSign(context: Context, to: String): RequestParams = SignedRequestUtils.createRequest(context, to)

// Whether the dictionary translates through the plain translate API (remote config)
fun isAlternateTranslatorEnabled(context: Context): Boolean = PrefsStore.getBoolean("alternate_translator_enabled")

// Dictionary entry of the text: translation, pronunciations, definitions, examples, wiki
suspend fun translateWithDefault(context: Context, text: String, from: String, to: String): DictionaryData? = try {
    val sign = buildRequestSign(context, to)
    ApiClient.getService().dictionary(sign.timestamp, sign.appId, sign.signature, sign.nonce, text, from, to)
} catch (e: Exception) {
    e.printStackTrace()
    null
}

// The translation alone, from the translate API, in the dictionary's shape
suspend fun translateWithAlternate(context: Context, text: String, from: String, to: String): DictionaryData? = try {
    val sign = buildRequestSign(context, to)
    val response = ApiClient.getService()
        .translate(sign.timestamp, sign.appId, sign.signature, sign.nonce, TranslateRequest(to, listOf(text)))
    DictionaryData(
        response.code,
        Data(word = text, source = text, translated = response.data?.texts?.firstOrNull()),
        response.message,
    )
} catch (e: Exception) {
    e.printStackTrace()
    null
}
