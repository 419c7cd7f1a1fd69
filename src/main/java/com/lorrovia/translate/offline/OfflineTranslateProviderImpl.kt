/*
 * Offers on-device translation backed by ML Kit translation models: it works out which requested
 * language codes are supported but not yet downloaded, asks the user in a dialog whether to
 * download them, and downloads them on the IO dispatcher while logging start, success and failure
 * events. showOfflineLanguageDownloadDialog turns codes into models and switches to the main
 * dispatcher before showOfflineDialog suspends until a button or a cancel resumes it. Choosing
 * download resumes the caller with true at once, while the download itself continues in a separate
 * MainScope coroutine whose outcome goes to notifyDownloadSucceeded or notifyDownloadFailed.
 */
package com.lorrovia.translate.offline

import android.content.Context
import android.view.KeyEvent
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.translateText
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.DispatcherProvider
import unnamed.availableStorageMb
import unnamed.isCellular
import unnamed.isWifi
import unnamed.logEvent
import unnamed.notifyDownloadFailed
import unnamed.notifyDownloadSucceeded
import unnamed.stringFromContext
import unnamed.stringFromResources

@Keep
class OfflineTranslateProviderImpl {

    /**
     * Suspends until the user answers: true for the download button, false for the cancel button,
     * back or a touch outside. It must run on the main thread, because it builds and shows a
     * dialog.
     */
    @Keep
    private suspend fun showOfflineDialog(
        context: Context,
        downloadModels: List<TranslateRemoteModel>,
        modelType: String,
    ): Boolean = suspendCoroutine { continuation ->
        val application = context.applicationContext
        // The value is used as megabytes, so the message shows it followed by "M".
        val availableStorage = availableStorageMb(application)
        val download = stringFromResources(context.applicationContext.resources, R.string.download)
        val languageSize = stringFromContext(application, R.string.offline_language_size)
        val message = stringFromContext(application, R.string.offline_download_message)
        println("downloadString===$download")

        val msgBuilder = StringBuilder()
        // Message layout: the prompt, a blank line, the file size line, then the available storage
        // line.
        msgBuilder.append(message)
            .append("\n\n")
            .append(stringFromContext(application, R.string.offline_download_file_size))
            .append(" $languageSize")
            .append("\n")
            .append(stringFromContext(application, R.string.available_storage_space))
            .append(" ${availableStorage}M")

        // joinToString uses ", " by default, so models for "fr" and "de" give a title such as
        // "French, German" in the device's display language.
        val title = downloadModels.joinToString {
            Locale.forLanguageTag(it.language).displayName
        }

        val dialog = AlertDialog.Builder(context, R.style.OfflineLanguageDialog)
            .setTitle(title)
            .setMessage(msgBuilder.toString())
            .setPositiveButton(download) {
                    _, _ ->
                val languages = downloadModels.joinToString { it.language }
                context.logEvent(
                    "DC_offline_dialog_operate", hashMapOf(
                        "click" to "download",
                        "language" to languages,
                        "modelType" to modelType
                    )
                )
                // A continuation may be resumed only once, and a second resume throws
                // IllegalStateException, so the exception is caught and only printed.
                try {
                    continuation.resume(true)
                } catch (e: java.lang.IllegalStateException) {
                    e.printStackTrace()
                }

                // The download runs in a new MainScope that is not tied to the caller, so it keeps
                // going after the suspended call has already returned true.
                MainScope().launch {
                    if (downloadLanguageModels(context, downloadModels)) {
                        notifyDownloadSucceeded(application, downloadModels)
                    } else {
                        notifyDownloadFailed(application, downloadModels)
                    }
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                context.logEvent(
                    "DC_offline_dialog_operate", hashMapOf(
                        "click" to "cancel",
                        "modelType" to modelType
                    )
                )
                // Guarded for the same reason: a continuation that has already been resumed throws
                // on a second resume.
                try {
                    continuation.resume(false)
                } catch (e: java.lang.IllegalStateException) {
                    e.printStackTrace()
                }
            }
            // Back or a touch outside cancels like the cancel button, so the caller is resumed.
            .setOnCancelListener { continuation.resume(false) }
            .setOnKeyListener { _, keyCode, _ ->        // Stop press menu key
                keyCode == KeyEvent.KEYCODE_MENU
            }
            .create()

        // Nothing resumes the continuation here; the caller stays suspended until one of the
        // listeners above runs.
        dialog.show()
        context.logEvent("DC_offline_dialog_show", hashMapOf("modelType" to modelType))
    }

    /**
     * Translates the text between the two language codes by passing straight through to
     * translateText and returning its Result.
     */
    @Keep
    fun offlineTranslate(
        context: Context,
        sourceLanguage: String,
        targetLanguage: String,
        text: String,
    ): Result<String> {
        return translateText(sourceLanguage, targetLanguage, text)
    }

    /**
     * Downloads the models one after another and returns true only if every download completes.
     * The first failure skips the remaining models and returns false.
     */
    @Keep
    suspend fun downloadLanguageModels(context:Context, models: List<TranslateRemoteModel>): Boolean {
        val application = context.applicationContext
        val languages = withContext(DispatcherProvider.io()) {
            models.joinToString { it.language }
        }
        // Wi-Fi is checked first, so a device that reports both Wi-Fi and cellular is logged as
        // "wifi".
        val typeName = withContext(DispatcherProvider.io()) {
            when {
                isWifi(application) -> "wifi"
                isCellular(application) -> "cellular"
                else -> "none"
            }
        }

        application.logEvent(
            "Offline_lang_download_start",
            hashMapOf(
                "download_language" to languages,
                "network_type" to typeName
            )
        )

        var downloaded = false
        withContext(DispatcherProvider.io()) {
            try {
                val manager = RemoteModelManager.getInstance()

                models.forEach {
                    // No Wi-Fi or charging requirement is set on these conditions, so the download
                    // may use any available network.
                    val conditions = DownloadConditions.Builder().build()
                    val remoteModel = TranslateRemoteModel.Builder(it.language).build()
                    val future = manager.download(remoteModel, conditions)
                    // Tasks.await blocks this IO thread until the download finishes and throws if
                    // the task fails, which sends control to the catch below.
                    Tasks.await(future)
                }

                application.logEvent(
                    "Offline_lang_download_success",
                    hashMapOf(
                        "download_language" to languages,
                        "network_type" to typeName
                    )
                )
                // Reached only after every model in the list has downloaded.
                downloaded = true
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                application.logEvent(
                    "Offline_lang_download_failure",
                    hashMapOf("error" to (e.message ?: "unknown"))
                )
                downloaded = false
            }
        }
        return downloaded
    }

    /**
     * Returns the requested codes that ML Kit supports but has no downloaded model for. For
     * example, with ["en", "fr", "xx"] and only "en" downloaded, the result is ["fr"].
     */
    @Keep
    suspend fun shouldDownloadLanguage(context: Context, languages: List<String>): List<String> {
        return withContext(DispatcherProvider.io()) {
            // 即使拿到了the provider返回的语言，我们能处理的应该也不会超过这些
            val supportedLanguages = TranslateLanguage.getAllLanguages()

            languages.toList().filter { it in supportedLanguages }.let { list ->
                if (list.isNotEmpty()) {
                    try {
                        val modelManager = RemoteModelManager.getInstance()
                        val models = modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
                        val downloadedModels = Tasks.await(models)
                        // A code is kept only when no downloaded model has that language.
                        return@let list.filter {
                            downloadedModels.count { model ->
                                model.language == it
                            } == 0
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Reached when no requested code is supported, or when querying the downloaded
                // models throws. In both cases the result is empty, so no download is suggested.
                return@let emptyList()
            }
        }
    }

    /**
     * Builds models from the given codes and shows the download dialog. It returns the user's
     * choice, not whether the download succeeded.
     */
    suspend fun showOfflineLanguageDownloadDialog(
        context: Context,
        downloadLanguages: List<String>,
        modelType: String,
    ): Boolean {
        // The codes are not checked here; each one is turned into a model as given.
        val languageModels = withContext(DispatcherProvider.io()) {
            downloadLanguages.map {
                TranslateRemoteModel.Builder(it).build() }
        }
        println("OfflineTranslateProvider#showOfflineLanguageDownloadDialog  " +
                "downloadLanguages=$downloadLanguages")
        // The dialog needs the main thread; callers may be on a background dispatcher.
        return withContext(DispatcherProvider.main()) { showOfflineDialog(context, languageModels, modelType) }
    }
}
