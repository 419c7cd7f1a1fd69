/*
 * Checks whether an ML Kit translation model can be downloaded and, if so, passes that single
 * language to showOfflineDownloadDialog and returns its result. The check runs on the IO
 * dispatcher because it blocks while waiting on the model-status task.
 */
package com.lorrovia.translate.language

import android.content.Context

import androidx.annotation.Keep

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel

import kotlinx.coroutines.withContext

import unnamed.DispatcherProvider

@Keep
class LanguageImpl : LanguageInterface {

    override suspend fun downloadLanguage(context: Context, language: String): Boolean {
        // The check uses the application context, while the dialog call keeps the caller's
        // context.
        val can = languageCanDownload(context.applicationContext, language)
        if (!can) return false
        val languages = arrayListOf(language)
        return showOfflineDownloadDialog(context, languages)
    }

    // A language can be downloaded when ML Kit supports it and its model is not present yet
    override suspend fun languageCanDownload(context: Context, language: String): Boolean = withContext(DispatcherProvider.io()) {
        val model = TranslateRemoteModel.Builder(language).build()
        val modelManager = RemoteModelManager.getInstance()
        val tag = TranslateLanguage.fromLanguageTag(language)
        // A null tag means ML Kit has no such language. If the isModelDownloaded task fails,
        // Tasks.await throws and the exception reaches the caller.
        return@withContext null != tag && !Tasks.await(modelManager.isModelDownloaded(model))
    }
}
