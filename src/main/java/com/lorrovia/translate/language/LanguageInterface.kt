package com.lorrovia.translate.language

import android.content.Context
import androidx.annotation.Keep

/**
 * Offline model downloads of the language picker (the Kotlin form of LanguageInterface.java,
 * whose Continuation methods Kotlin can't implement or call as suspend functions).
 */
@Keep
interface LanguageInterface {
    suspend fun downloadLanguage(context: Context, language: String): Boolean

    suspend fun languageCanDownload(context: Context, language: String): Boolean
}
