/*
 * Wraps three translation sources, a local cache, an on-device translator and a remote service,
 * each answering with a TranslatorBundles bundle for the same text and language pair. Success
 * bundles are tagged STORE, OFFLINE or SERVER. Failures come back as error bundles rather than
 * exceptions, except coroutine cancellation on the server path. Server results are cached through
 * saveTranslation, which later feeds fetchStoredTranslation.
 */
package com.lorrovia.translate

import android.content.Context
import android.os.Bundle
import android.util.Log
import unnamed.TranslatorBundles
import kotlin.coroutines.cancellation.CancellationException

/**
 * Global switch read by log. It starts enabled, so debug output appears until setLogEnabled(false)
 * is called.
 */
var loggingEnabled = true

fun log(tag: String = "Translator", message: String, tr: Throwable? = null) {
    // Output is written when the switch is on. With the switch off, it is written only when the
    // platform reports DEBUG as loggable for this tag.
    if (loggingEnabled || Log.isLoggable(tag, Log.DEBUG)) {
        android.util.Log.d(tag, message, tr)
    }
}

fun setLogEnabled(enabled: Boolean) {
    loggingEnabled = enabled
}

suspend fun saveTranslation(
    applicationContext: Context,
    src: String,
    srcLang: String?,
    tarLang: String,
    result: String,
) {
    saveCached(applicationContext, srcLang, tarLang, src, result)
}

fun Context.translateOffline(
    text: String,
    origCode: String?,
    targetLanguage: String,
): Bundle {
    // A null source language returns an error bundle with code -100 and never calls the
    // translator.
    if (origCode == null) {
        return TranslatorBundles.buildErrorBundle(
            payload = text,
            srcLang = origCode,
            tgtLang = targetLanguage,
            error = "not support language $targetLanguage",
            errCode = -100
        )
    }
    try {
        val result = BatchTranslator.translateText(
            sourceLanguage = origCode,
            targetLanguage = targetLanguage,
            text = text
        )
        // A failed result is turned into an exception so the catch below builds the error bundle,
        // whose message is then "offline translate failure".
        if (!result.isSuccess) {
            throw Exception("offline translate failure")
        }
        return TranslatorBundles.buildSuccessBundle(
            payload = text,
            srcLang = origCode,
            tgtLang = targetLanguage,
            result = result.getOrNull() ?: "",
            from = "OFFLINE"
        )
    } catch (e: Exception) {
        e.printStackTrace()
        return TranslatorBundles.buildErrorBundle(
            payload = text,
            srcLang = origCode,
            tgtLang = targetLanguage,
            error = e.message ?: "offline translate failure"
        )
    }
}

suspend fun translateWithServer(
    applicationContext: Context,
    src: String,
    srcLang: String?,
    tarLang: String
): Bundle {
    try {
        val result = requestServerTranslation(applicationContext, srcLang, tarLang, src)
        if (!result.isSuccessful()) {
            throw Exception(result.errorMessage() ?: "error")
        }
        // The result is cached before the success bundle is built. If saving throws, the catch
        // returns an error bundle even though the translation itself succeeded.
        saveTranslation(applicationContext, src, srcLang, tarLang, result.translatedText() ?: "")
        return TranslatorBundles.buildSuccessBundle(
            payload = src,
            srcLang = srcLang,
            tgtLang = tarLang,
            result = result.translatedText() ?: "",
            from = "SERVER"
        )
    } catch (e: Exception) {
        // Cancellation is rethrown so the calling coroutine is cancelled normally instead of
        // receiving an error bundle.
        if (e is CancellationException) throw e
        e.printStackTrace()
        return TranslatorBundles.buildErrorBundle(
            payload = src,
            srcLang = srcLang,
            tgtLang = tarLang,
            error = e.message ?: "error"
        )
    }
}

suspend fun requestServerTranslation(
    context: Context,
    srcLang: String?,
    tarLang: String,
    src: String
) = HiTranslator
    .Builder(context.applicationContext)
    .sourceLanguage(srcLang)
    .targetLanguage(tarLang)
    .text(src)
    .build()
    .execute()

suspend fun fetchStoredTranslation(
    applicationContext: Context,
    src: String,
    srcLang: String?,
    tarLang: String
): Bundle {
    val result = loadCached(applicationContext, srcLang, tarLang, src)
    // Only null counts as a miss. Any cached string, including an empty one, is returned as a
    // STORE success.
    if (result != null) {
        return TranslatorBundles.buildSuccessBundle(
            payload = src,
            srcLang = srcLang,
            tgtLang = tarLang,
            result = result,
            from = "STORE"
        )
    } else {
        return TranslatorBundles.buildErrorBundle(
            payload = src,
            srcLang = srcLang,
            tgtLang = tarLang,
            error = "no store"
        )
    }
}

/**
 * The strategies of TranslationRunner, one per source: store (cache), offline (on-device models) and
 * server.
 */
object TranslateHelper {
    fun log(tag: String = "Translator", message: String, tr: Throwable? = null) =
        com.lorrovia.translate.log(tag, message, tr)

    suspend fun translateFromStore(context: Context, text: String, from: String?, to: String): Bundle =
        fetchStoredTranslation(context.applicationContext, text, from, to)

    /**
     * Unlike the other two sources, this one passes the caller's context through unchanged instead
     * of its application context.
     */
    fun translateOffline(context: Context, text: String, from: String?, to: String): Bundle =
        context.translateOffline(text, from, to)

    suspend fun translateOnServer(context: Context, text: String, from: String?, to: String): Bundle =
        translateWithServer(context.applicationContext, text, from, to)
}
