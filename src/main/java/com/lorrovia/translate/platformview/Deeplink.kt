/*
 * Builds the URIs and explicit VIEW intents that open in-app screens by deep link. Each intent
 * helper sets a fixed URI, ACTION_VIEW, CATEGORY_BROWSABLE and this context's own package, so the
 * intent resolves only within that package. setupOverlayTranslateActivity builds on
 * setupOverlayTranslateActivityIntent and then starts it. The URI builders add query parameters
 * only for arguments that are non-null.
 */
package com.lorrovia.translate.platformview

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Sets scheme, authority and path, then appends a parameter for each non-null argument in a fixed
 * order. For example, sourceText "hi" and moduleType "x" give a URI ending in
 * /overlay_window?sourceText=hi&moduleType=x.
 */
private fun linkOverlayTranslatePage(
    sourceText: String? = null,
    sourceLanguage: String? = null,
    targetLanguage: String? = null,
    targetText: String? = null,
    moduleType: String? = null
): Uri {
    return Uri.Builder().apply {
        scheme("hitranslate")
            .authority("com.zaz.translate")
            .path("/overlay_window")
        // appendQueryParameter encodes each value, so text containing spaces or & stays a single
        // parameter.
        if (sourceText != null)
            appendQueryParameter("sourceText", sourceText)
        if (targetText != null)
            appendQueryParameter("targetText", targetText)
        if (sourceLanguage != null)
            appendQueryParameter("sourceLanguage", sourceLanguage)
        if (targetLanguage != null)
            appendQueryParameter("targetLanguage", targetLanguage)
        if (moduleType != null)
            appendQueryParameter("moduleType", moduleType)
    }.build()
}

/**
 * Works from any Context. FLAG_ACTIVITY_NEW_TASK is added because a non-activity context cannot
 * start an activity without it.
 */
fun Context.setupOverlayTranslateActivity(
                                  text: String?=null,
                                  sourceLanguage: String? = null,
                                  targetLanguage: String? = null,
                                  targetText: String?=null,
                                  moduleType: String
) {
    val intent = setupOverlayTranslateActivityIntent(text, sourceLanguage, targetLanguage, targetText, moduleType)
    // The same text also goes under EXTRA_PROCESS_TEXT, alongside the sourceText extra set by the
    // builder.
    intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/**
 * The data URI is fixed, and the arguments travel only as extras. Null arguments are stored as
 * null extras rather than left out.
 */
fun Context.setupOverlayTranslateActivityIntent(
                                        text: String?=null,
                                        sourceLanguage: String? = null,
                                        targetLanguage: String? = null,
                                        targetText: String?=null,
                                        moduleType: String
): Intent = Intent()
    .setData(Uri.parse("endi://com.lorrovia.dictionary/chat?function=dictionary"))
    .setAction(Intent.ACTION_VIEW)
    .addCategory(Intent.CATEGORY_BROWSABLE)
    .setPackage(packageName)
    // The texts, languages and module type go along as the extras the quick translate window reads.
    .putExtra("sourceText", text)
    .putExtra("sourceLanguage", sourceLanguage)
    .putExtra("targetLanguage", targetLanguage)
    .putExtra("targetText", targetText)
    .putExtra(EXTRA_MODULE_TYPE, moduleType)

/**
 * Key under which setupOverlayTranslateActivityIntent stores the module type.
 */
const val EXTRA_MODULE_TYPE = "moduleType"

fun linkDictionaryPage(): Uri = Uri.parse("hitranslate://com.zaz.translate/dictionary")

/**
 * Starts from the fixed details URI and appends non-null arguments in the order sourceText,
 * targetText, sourceLanguage, targetLanguage, whatever the parameter order. With only
 * sourceLanguage "en", the result ends in dictionary_details?sourceLanguage=en.
 */
fun linkDictionaryDetailPage(
    sourceText: String?=null,
    sourceLanguage: String? = null,
    targetLanguage: String? = null,
    targetText: String?=null
): Uri = Uri.parse("hitranslate://com.zaz.translate/dictionary_details").buildUpon().apply {
        if (sourceText != null) appendQueryParameter("sourceText", sourceText)
        if (targetText != null) appendQueryParameter("targetText", targetText)
        if (sourceLanguage != null) appendQueryParameter("sourceLanguage", sourceLanguage)
        if (targetLanguage != null) appendQueryParameter("targetLanguage", targetLanguage)
    }.build()

/**
 * Wraps linkDictionaryPage so the intent always carries the same URI that function returns.
 */
fun Context.linkDictionaryPageIntent(): Intent = Intent()
    .setData(linkDictionaryPage())
    .setAction(Intent.ACTION_VIEW)
    .addCategory(Intent.CATEGORY_BROWSABLE)
    .setPackage(packageName)

fun Context.linkFloatingPageIntent(live: Boolean): Intent = Intent()
    .setData(Uri.parse("endi://com.lorrovia.dictionary/live"))
    .setAction(Intent.ACTION_VIEW)
    .addCategory(Intent.CATEGORY_BROWSABLE)
    .setPackage(packageName)

/**
 * Uses the same data URI as setupOverlayTranslateActivityIntent but carries no extras.
 */
fun Context.linkFloatingPageFromNotifyIntent(): Intent = Intent()
    .setData(Uri.parse("endi://com.lorrovia.dictionary/chat?function=dictionary"))
    .setAction(Intent.ACTION_VIEW)
    .addCategory(Intent.CATEGORY_BROWSABLE)
    .setPackage(packageName)

/**
 * The notification flag is part of the fixed URI rather than set as an extra.
 */
fun Context.linkMinePageFromNotifyIntent(): Intent = Intent()
    .setData(Uri.parse("hitranslate://com.zaz.translate/mine?notification=true"))
    .setAction(Intent.ACTION_VIEW)
    .addCategory(Intent.CATEGORY_BROWSABLE)
    .setPackage(packageName)
