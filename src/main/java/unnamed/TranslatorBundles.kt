/*
 * Builds the result bundles of a translation under shared key names, so the code that reads them
 * can use the same constants. A success bundle carries the translated text and the name of the
 * strategy under EXTRA_SOURCE. An error bundle carries a message and a code instead, and isSuccess
 * tells the two apart by the error-message key alone.
 */
package unnamed

import android.os.Bundle

/**
 * The bundles a translation strategy returns.
 */
object TranslatorBundles {
    const val EXTRA_TEXT = "extra_translator_text"
    const val EXTRA_SOURCE_LANGUAGE = "extra_translator_source_language"
    const val EXTRA_TARGET_LANGUAGE = "extra_translator_target_language"
    const val EXTRA_TARGET_TEXT = "extra_translator_target_text"
    const val EXTRA_SOURCE = "extra_translator_source"
    const val EXTRA_ERROR_MESSAGE = "extra_translator_error_message"
    const val EXTRA_ERROR_CODE = "extra_translator_error_code"

    /** from names the strategy that translated: STORE, OFFLINE or SERVER. */
    fun buildSuccessBundle(payload: String, srcLang: String?, tgtLang: String, result: String, from: String): Bundle =
        Bundle().apply {
            putString(EXTRA_TEXT, payload)
            putString(EXTRA_SOURCE_LANGUAGE, srcLang)
            putString(EXTRA_TARGET_LANGUAGE, tgtLang)
            putString(EXTRA_TARGET_TEXT, result)
            putString(EXTRA_SOURCE, from)
        }

    /**
     * errCode falls back to -1 when the caller gives none, and the code key is written even then.
     */
    fun buildErrorBundle(payload: String, srcLang: String?, tgtLang: String, error: String, errCode: Int = -1): Bundle =
        Bundle().apply {
            putString(EXTRA_TEXT, payload)
            putString(EXTRA_SOURCE_LANGUAGE, srcLang)
            putString(EXTRA_TARGET_LANGUAGE, tgtLang)
            // This key alone makes isSuccess false, so a bundle still counts as an error when
            // error is an empty string.
            putString(EXTRA_ERROR_MESSAGE, error)
            putInt(EXTRA_ERROR_CODE, errCode)
        }
}

/** A bundle of TranslatorBundles is a success when it carries no error. */
fun Bundle.isSuccess(): Boolean = !containsKey(TranslatorBundles.EXTRA_ERROR_MESSAGE)
