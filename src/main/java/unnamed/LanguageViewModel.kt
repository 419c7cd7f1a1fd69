/*
 * Builds a sectioned list of every language ML Kit can translate and downloads translation models
 * on request. Callers post the auto-detect flag and the set of downloaded models through
 * publishDownloadState, and switchMap rebuilds the list from them. Each language's state comes
 * from that set or, failing that, from "state_" and "mills_" preference keys, which
 * setLanguageState and setLanguageTimestamp write. downloadLanguages fetches models in sequence on
 * the io dispatcher and logs start, success and failure events.
 */
package unnamed

import android.app.ActivityManager
import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.main.offline.OfflineLanguageModel
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withContext

// Download states: 0 = not downloaded, 1 = downloading, 2 = downloaded
class LanguageViewModel(application: Application) : AndroidViewModelBase(application) {
    /**
     * postValue lets callers publish from any thread; several posts before the main thread runs
     * are merged, and only the last reaches switchMap.
     */
    private val downloadStateSource = MutableLiveData<Pair<Boolean, Set<TranslateRemoteModel>>>()
    /**
     * switchMap drops the previous inner LiveData on each new value, so observers get the list
     * built from the latest posted pair.
     */
    val languageLiveData = downloadStateSource.switchMap { data ->
        loadLanguageList(data.first, data.second)
    }

    private fun loadLanguageList(
        includeAutoDetect: Boolean,
        downloadModels: Set<TranslateRemoteModel>
    ): LiveData<List<Pair<Int, Any>>> = liveData {
        // The liveData block runs as a coroutine once the inner LiveData gains an active observer,
        // and emits exactly one list.
        val models = createLanguageModels(downloadModels)
        val languageList = buildLanguageSections(models, includeAutoDetect)
        emit(languageList)
    }

    fun publishDownloadState(includeAutoDetect: Boolean, downloadedModels: Set<TranslateRemoteModel>) {
        downloadStateSource.postValue(Pair(includeAutoDetect, downloadedModels))
    }

    /**
     * A language is state 2 whenever any model in the set has its code. Otherwise the stored state
     * applies, with two corrections: a stored 2 not backed by the set becomes 0, and a stored 1
     * older than five minutes becomes 0.
     */
    private fun createLanguageModels(downloadModels: Set<TranslateRemoteModel>) =
        TranslateLanguage.getAllLanguages().map { languageCode ->
            val isDownloaded = downloadModels.any { it.language == languageCode }
            val state = if (isDownloaded) {
                2
            } else {
                // Stored 0, and any value other than 1 or 2, pass through unchanged.
                when (val state = getLanguageState(languageCode)) {
                    1 -> {
                        // A download that has been running for more than five minutes is treated as not downloaded
                        val timestamp = getLanguageTimestamp(languageCode)
                        // Example: a download started 360000 ms ago exceeds 300000 ms and resets
                        // to 0. A missing timestamp (0) leaves the language downloading
                        // indefinitely.
                        if (timestamp != 0L && System.currentTimeMillis() - timestamp > 5 * 60 * 1000) {
                            0
                        } else state
                    }
                    2 -> 0
                    else -> state
                }
            }
            OfflineLanguageModel(languageTag = languageCode, downloadState = state)
        } as ArrayList<OfflineLanguageModel>

    /**
     * Preferences must be available here, since the !! throws otherwise; the setters below skip
     * the write silently in that case.
     */
    private fun getLanguageState(languageTag: String): Int {
        // Preferences are not used while running under a monkey test
        return if (ActivityManager.isUserAMonkey())
            0
        else
            PreferenceHolder.getPreferences()!!.getInt(
                "state_${languageTag}",
                0
            )
    }

    private fun getLanguageTimestamp(languageTag: String): Long {
        // Preferences are not used while running under a monkey test
        return if (ActivityManager.isUserAMonkey())
            0L
        else
            PreferenceHolder.getPreferences()!!.getLong("mills_${languageTag}", 0L)
    }

    /**
     * Layout example with auto-detect on and en and fr downloaded: label auto, label downloaded,
     * en, fr, label all supported, then every other language in getAllLanguages order. The section
     * labels are added even when a section has no items.
     */
    private fun buildLanguageSections(
        models: ArrayList<OfflineLanguageModel>,
        includeAutoDetect: Boolean
    ): ArrayList<Pair<Int, Any>> {

        val resources = getApplication<Application>().resources
        val result = arrayListOf<Pair<Int, Any>>()

        // If Language is English(en), always display first when the download is complete
        moveDownloadedEnglishFirst(models)

        // 200 marks a language item, 100 a section label
        val downloadedModels = models
            .filter { downloadModel ->
                downloadModel.downloadState == 2
            }
            .map { downloadModel ->
                200 to downloadModel
            }

        // This section holds both not-downloaded (0) and downloading (1) languages, keeping their
        // relative order.
        val downloadingModelList = models
            .filter {
                it.downloadState != 2
            }
            .map { downloadModel ->
                200 to downloadModel
            }

        if (includeAutoDetect) {
            // Display automatic language section
            val autoAddedLanguage = NetworkUtils.getString(resources, R.string.auto_language)
            result.add(
                100 to autoAddedLanguage
            )
        }

        val downloadedString = NetworkUtils.getString(resources, R.string.downloaded_languages)
        val languagesString = NetworkUtils.getString(resources, R.string.all_supported_languages)

        result.add(100 to downloadedString)
        result.addAll(downloadedModels)
        result.add(100 to languagesString)
        result.addAll(downloadingModelList)

        return result
    }

    /**
     * The key matches getLanguageState. apply() writes asynchronously, but later reads through the
     * same preferences see the new value.
     */
    fun setLanguageState(languageTag: String, state: Int) {
        // Preferences are not used while running under a monkey test
        if (ActivityManager.isUserAMonkey()) return

        PreferenceHolder.getPreferences()?.edit()
            ?.putInt("state_${languageTag}", state)?.apply()
    }

    /**
     * Writing this alongside state 1 is what lets createLanguageModels expire a stalled download;
     * without it the state stays 1.
     */
    fun setLanguageTimestamp(languageTag: String, millis: Long) {
        // Preferences are not used while running under a monkey test
        if (ActivityManager.isUserAMonkey()) return

        PreferenceHolder.getPreferences()?.edit()
            ?.putLong("mills_${languageTag}", millis)?.apply()
    }

    /**
     * Moves the downloaded English model to the front of the list.
     */
    private fun moveDownloadedEnglishFirst(models: ArrayList<OfflineLanguageModel>) {
        // Locale.ENGLISH.language is "en". Nothing moves unless English is already in state 2.
        val englishModel =
            models.firstOrNull { it.languageTag == Locale.ENGLISH.language && it.downloadState == 2 } ?: return
        models.remove(englishModel)
        models.add(0, englishModel)
    }

    /**
     * Downloads the given language models one after another and reports whether all of them succeeded.
     */
    suspend fun downloadLanguages(languages: List<TranslateRemoteModel>, requireWifi: Boolean = false): Boolean {
        val application = getApplication<Application>()
        // The default separator gives, for example, "en, fr" for English and French models.
        val downloadLanguages = languages.joinToString(transform = LanguageCodeFormatter::format)
        // Wi-Fi is tested first, so a device on both networks reports "wifi".
        val networkType = when {
            NetworkUtils.isWifiConnected(application) -> "wifi"
            NetworkUtils.isCellularConnected(application) -> "cellular"
            else -> "none"
        }

        // Log download start event
        Analytics2.logEvent(
            application,
            "Offline_lang_download_start", mapOf(
                "download_language" to downloadLanguages,
                "network_type" to networkType
            )
        )

        // The block runs on the io dispatcher, and each Tasks.await blocks that thread until its
        // download ends.
        return withContext(DispatcherProvider.io()) { suspendCoroutine { continuation ->
            try {
                // The loop stops at the first failure, and models downloaded before it stay
                // downloaded. An empty list skips the loop, returns true and logs success.
                val modelManager = RemoteModelManager.getInstance()
                var isSuccess = true
                for (languageModel in languages) {
                    // Wi-Fi only when the user asked for it
                    val conditionsBuilder = DownloadConditions.Builder()
                    if (requireWifi) conditionsBuilder.requireWifi()
                    // Each request is rebuilt from the language code alone, so nothing else on the
                    // passed model is used.
                    val task = modelManager.download(
                        TranslateRemoteModel.Builder(languageModel.language).build(),
                        conditionsBuilder.build()
                    )
                    // Tasks.await blocks the io thread until the task ends; it cannot run on the
                    // main thread, which is why withContext moves the work.
                    isSuccess = try {
                        // A failed download throws here and is reported as a failure.
                        Tasks.await(task)
                        true
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        false
                    }

                    if (!isSuccess) break
                }
                // The block runs synchronously, so suspendCoroutine hands this value back only
                // after the block, including the logging below, returns.
                continuation.resume(isSuccess)

                // Log download result
                if (isSuccess) {
                    Analytics2.logEvent(
                        application,
                        "Offline_lang_download_success", mapOf(
                            "download_language" to downloadLanguages,
                            "network_type" to networkType
                        )
                    )
                } else {
                    Analytics2.logEvent(
                        application,
                        "Offline_lang_download_failure", mapOf(
                            "download_language" to downloadLanguages,
                            "network_type" to networkType
                        )
                    )
                }
            } catch (exception: Exception) {
                // This catches errors raised outside the per-download try, such as from
                // getInstance or download(). The event then carries only the exception message
                // instead of the language and network fields.
                exception.printStackTrace()
                Analytics2.logEvent(
                    application,
                    "Offline_lang_download_failure", mapOf(
                        "error" to (exception.message ?: "unknown"),
                    )
                )
                continuation.resume(false)
            }
        } }
    }

}
