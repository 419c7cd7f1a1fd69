package com.lorrovia.translate.language

import android.content.Context
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Asks whether to download the offline models of [languages]; true when the user chose download.
 * The Kotlin form of the Java facade LanguageImplKt.showOfflineDownloadDialog.
 */
suspend fun showOfflineDownloadDialog(context: Context, languages: List<String>): Boolean =
    suspendCoroutineUninterceptedOrReturn { continuation ->
        LanguageImplKt.showOfflineDownloadDialog(context, languages, continuation)
    }
