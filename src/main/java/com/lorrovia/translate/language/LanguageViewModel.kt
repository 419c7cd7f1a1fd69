package com.lorrovia.translate.language

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.DispatcherProvider
import unnamed.Event
import unnamed.LanguageInfo
import unnamed.PreferenceHolder
import unnamed.getDeviceLanguage
import unnamed.getLanguageList
import unnamed.getSupportedLanguages
import unnamed.prependLanguage

/**
 * The language picker's view model (LanguageFragment): the source and target lists, the chosen
 * pair and the model downloads. A language type names one side of a pair of saved language
 * lists: an odd type is the source (left) list, the next even type its target (right) list, e.g.
 * 3/4, 7/8, 11/12. Download states: 0 = not downloaded, 1 = downloading, 2 = downloaded.
 */
class LanguageViewModel : ViewModel() {
    val sourceList = MutableLiveData<MutableList<LanguageInfo>>()
    val targetList = MutableLiveData<MutableList<LanguageInfo>>()
    val sourceSelected = MutableLiveData<Boolean>()
    val leftTag = MutableLiveData<String>()
    val rightTag = MutableLiveData<String>()
    val downloadEvent = MutableLiveData<Event<LanguageInfo>?>()
    val finishEvent = MutableLiveData<Event<Boolean>?>()

    // While on, a pick keeps the sheet open (LanguageFragment's multi state).
    var multiSelect = false

    private val languageImpl: LanguageInterface = LanguageImpl()

    fun languageInterface(): LanguageInterface = languageImpl

    fun initialize(context: Context, languageType: Int) {
        // A rotated fragment gets the same view model back with its lists.
        if (leftTag.value != null) return
        val left = leftIndex(languageType)
        leftTag.value = getLanguageList(context, left).firstOrNull() ?: Locale.ENGLISH.language
        rightTag.value = getLanguageList(context, left + 1).firstOrNull() ?: getDeviceLanguage()
        sourceSelected.value = languageType % 2 == 1
        viewModelScope.launch {
            val (codes, downloaded) = withContext(DispatcherProvider.io()) { getSupportedLanguages() to downloadedLanguages() }
            sourceList.value = codes.map { newInfo(context, it, downloaded) }.toMutableList()
            targetList.value = codes.map { newInfo(context, it, downloaded) }.toMutableList()
            markSelected()
        }
    }

    fun selectSide(source: Boolean) {
        sourceSelected.value = source
    }

    /**
     * A tap on a row: the language becomes the tag of the side on show. Outside the multi state
     * the sheet then closes.
     */
    fun onItemClick(info: LanguageInfo) {
        if (sourceSelected.value != false) leftTag.value = info.languageCode else rightTag.value = info.languageCode
        markSelected()
        if (!multiSelect) finishEvent.value = Event(true)
    }

    /** A tap on a row's download button; LanguageFragment shows the download prompt. */
    fun onClickDownload(info: LanguageInfo) {
        downloadEvent.value = Event(info)
    }

    /**
     * Stores an item's download state (from a background thread) so the offline manager sees it
     * too. A download that already finished keeps its finished state.
     */
    fun saveDownloaded(info: LanguageInfo) {
        val prefs = PreferenceHolder.getPreferences()
        if (prefs?.getInt("state_${info.languageCode}", 0) == 2) info.isDownloading = 2
        prefs?.edit()?.putInt("state_${info.languageCode}", info.isDownloading)
            ?.putLong("mills_${info.languageCode}", System.currentTimeMillis())?.apply()
        updateDownloadState(info.languageCode, info.isDownloading)
    }

    /** The outcome of a model download, from the ACTION_LANGUAGE_DOWNLOAD_* broadcasts. */
    fun onDownloadResult(code: String, succeeded: Boolean) {
        val state = if (succeeded) 2 else 0
        PreferenceHolder.getPreferences()?.edit()?.putInt("state_$code", state)?.apply()
        updateDownloadState(code, state)
    }

    /**
     * Saves both tags at the front of their language lists. The write is made at once, so it
     * holds also when the view model is destroyed right after (vmDestroyed).
     */
    fun saveLanguage(context: Context, languageType: Int, vmDestroyed: Boolean) {
        val left = leftIndex(languageType)
        leftTag.value?.let { context.prependLanguage(listOf(left), it) }
        rightTag.value?.let { context.prependLanguage(listOf(left + 1), it) }
    }

    private fun leftIndex(languageType: Int) = if (languageType % 2 == 1) languageType else languageType - 1

    private fun newInfo(context: Context, code: String, downloaded: Set<String>): LanguageInfo {
        val locale = Locale.forLanguageTag(code)
        val model = TranslateLanguage.fromLanguageTag(code)
        val state = when {
            model != null && model in downloaded -> 2
            model != null && PreferenceHolder.getPreferences()?.getInt("state_$code", 0) == 1 -> 1
            else -> 0
        }
        return LanguageInfo(
            type = 0,
            languageCode = code,
            canDownload = model != null,
            isDownloading = state,
            displayNameSystem = locale.getDisplayName(context.resources.configuration.locales[0]),
            displayNameLocal = locale.getDisplayName(locale),
        )
    }

    private fun downloadedLanguages(): Set<String> = try {
        Tasks.await(RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java))
            .map { it.language }.toSet()
    } catch (e: Exception) {
        e.printStackTrace()
        emptySet()
    }

    private fun markSelected() {
        sourceList.value?.let { list ->
            list.forEach { it.isSelected = it.languageCode == leftTag.value }
            sourceList.value = list.toMutableList()
        }
        targetList.value?.let { list ->
            list.forEach { it.isSelected = it.languageCode == rightTag.value }
            targetList.value = list.toMutableList()
        }
    }

    // Called from any thread, so the lists are posted.
    private fun updateDownloadState(code: String, state: Int) {
        listOf(sourceList, targetList).forEach { data ->
            data.value?.let { list ->
                list.filter { it.languageCode == code }.forEach { it.isDownloading = state }
                data.postValue(list.toMutableList())
            }
        }
    }
}
