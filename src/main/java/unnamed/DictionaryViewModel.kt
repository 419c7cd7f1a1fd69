/*
 * Runs dictionary translations and GPT questions, saves each as a Room history row, and mirrors
 * those rows in a Compose snapshot list that changes only on the main thread, through the
 * main-looper handler or viewModelScope's main dispatcher. Results, loading events, collect state
 * and TTS availability go out through LiveData. A single SpeechController is created lazily, and
 * its ready callback runs either the availability checks or playback. Later members hold the
 * language pair, the translate switch stored in preferences and ML Kit model downloads, and end
 * with forwarding functions that give the core methods other names.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.lorrovia.dictionary.http.ApiService
import com.lorrovia.dictionary.room.HiDatabase
import com.lorrovia.translate.tool.identifierLanguage
import com.lorrovia.translate.ui.dictionary.chat.ChatComplete
import com.lorrovia.translate.ui.dictionary.chat.ChatMessage
import com.lorrovia.translate.ui.dictionary.chat.ChatModel
import com.lorrovia.translate.ui.dictionary.chat.ChatRequest
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.dictionary.info.Data
import com.lorrovia.translate.ui.dictionary.info.DictionaryData
import com.google.gson.Gson
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 管理词典查询、历史、收藏、发音等提问,集合数据，
 * 并负责与下级提供的 [SpeechController] 协作，对外统一返回包装值。
 */
class DictionaryViewModel(
    application: Application,
) : AndroidViewModelBase(application) {

    /**
     * Created by whichever of initTtsWithLanguages or playSourceText runs first; later calls only
     * pass a new callback to setCallback. onCleared destroys it and sets it back to null.
     */
    private var ttsPlayer: SpeechController? = null
    /**
     * Set to Event(false) when the speech engine fails to start, otherwise to the player's isValid
     * result for the source language; the target field below follows the same rule.
     */
    private val _sourceTtsValidity = MutableLiveData<Event<Boolean>>()
    val sourceTtsValidity: LiveData<Event<Boolean>> = _sourceTtsValidity
    private val _targetTtsValidity = MutableLiveData<Event<Boolean>>()
    val targetTtsValidity: LiveData<Event<Boolean>> = _targetTtsValidity
    private val _collected = MutableLiveData<Boolean>()
    val collected: LiveData<Boolean> = _collected
    private val _collectedHistories = MutableLiveData<List<DictionaryCollect>>()
    val collectedHistories: LiveData<List<DictionaryCollect>> = _collectedHistories
    /**
     * Collect rows for the current text and language pair. fetchCollections replaces the whole
     * list in one posted task.
     */
    private val _history = SnapshotStateList<DictionaryCollect>()
    val historyRecords: SnapshotStateList<DictionaryCollect> = _history
    /**
     * The history list the screens show. init fills it from the database, new records go in at
     * index 0, and rows are removed or replaced by id.
     */
    val historyRecordsState: SnapshotStateList<DictionaryHistory> = mutableStateListOf()

    // A saved record joins historyRecordsState on the main thread after its database insert.
    suspend fun awaitNewRecord(size: Int) {
        // snapshotFlow emits the current size first, so this returns at once if the list is
        // already larger. For example, with size 5 it resumes when a posted add makes the size 6.
        snapshotFlow { historyRecordsState.size }.first { it > size }
    }
    /**
     * Private and written only by clearHistoryId, which resets it to -1.
     */
    private val _historyId = MutableStateFlow(-1L)
    private val _history_result = MutableLiveData<DictionaryHistory?>()
    val history_result: LiveData<DictionaryHistory?> = _history_result
    private val _collect = MutableLiveData<DictionaryCollect?>()
    val collect: LiveData<DictionaryCollect?> = _collect
    /**
     * These getters return the same LiveData objects as the fields above them, so observers of
     * either name see identical values.
     */
    val collectResult: LiveData<DictionaryCollect?> get() = collect
    val historyResult: LiveData<DictionaryHistory?> get() = history_result
    val sourceValidity: LiveData<Event<Boolean>> get() = sourceTtsValidity
    val targetValidity: LiveData<Event<Boolean>> get() = targetTtsValidity
    // Loading of a translate request: Event(true) when it starts, Event(false) when it ends.
    private val _collectStatus = MutableLiveData<Event<Boolean>>()
    val collectStatus: LiveData<Event<Boolean>> = _collectStatus
    /**
     * Published once at the end of every translate run. It is null when the translator returned
     * nothing.
     */
    private val _translateResult = MutableLiveData<DictionaryData?>()

    fun loading(): LiveData<Event<Boolean>> = collectStatus
    fun translateResult(): LiveData<DictionaryData?> = _translateResult
    fun sourcePlayable(): LiveData<Event<Boolean>> = sourceValidity
    fun targetPlayable(): LiveData<Event<Boolean>> = targetValidity


    // 从数据库加载历史记录
    init {
        // The rows are read on IO, and addAll runs after withContext returns to the main
        // dispatcher. A record already posted to index 0 by a fast translate stays in front of the
        // loaded rows.
        viewModelScope.launch {
            val collectListFromDb = withContext(Dispatchers.IO) {
                HiDatabase.getDatabase(application).historyDao().getAll()
            }
            historyRecordsState.addAll(collectListFromDb)
        }
    }


    /**
     * The list removal is posted first. Then the history row and every collect row keyed by the
     * same id are deleted on IO.
     */
    fun deleteHistory(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            removeFromSharedHistoryList(id)
            HiDatabase.getDatabase(getApplication<Application>()).historyDao().deleteById(id)
            HiDatabase.getDatabase(getApplication<Application>()).collectDao().deleteByHistoryId(id)
        }
    }

    /**
     * Also resets the history id. The posted lookup goes by id, so an id that is not in the list
     * changes nothing.
     */
    private fun removeFromSharedHistoryList(historyId: Long) {
        clearHistoryId()
        mainThread.post {
            val target = historyRecordsState.firstOrNull { it.id == historyId }
            if (target != null) {
                historyRecordsState.remove(target)
            }
        }
    }

    /**
     * A null context does nothing. A collect row that already has a non-empty translation is kept.
     * A row with an empty translation is deleted and inserted again with targetText, and then the
     * collect list is refreshed.
     */
    fun updateHistoryFav(context: Context?, text: String, targetText: String, sourceLanguageTag: String, targetLanguageTag: String) {
        if (context == null) return
        viewModelScope.launch(Dispatchers.IO) {
            val collectDao = HiDatabase.getDatabase(context).collectDao()
            // Only the first matching row is considered, even if the query returns several.
            val latestHistory = collectDao.findCollects(text, sourceLanguageTag, targetLanguageTag).firstOrNull()
            // 已有带译文的收藏时不再覆盖
            if (latestHistory != null && latestHistory.targetText.isNotEmpty()) return@launch
            if (latestHistory != null) {
                collectDao.deleteCollect(latestHistory)
            }
            val entity = DictionaryCollect(
                sourceText = text,
                targetText = targetText,
                sourceLanguage = sourceLanguageTag,
                targetLanguage = targetLanguageTag
            )
            collectDao.insertCollect(entity)
            // Starts a second coroutine, which republishes the collect list after this insert has
            // finished.
            fetchCollections(context, text, sourceLanguageTag, targetLanguageTag)
        }
    }

    /**
     * 发起翻译、初始化 TTS 状态并读取收藏列表。
     */
    fun onNewTranslationText(applicationContext: Context, originalText: String?, sourceLanguage: String?, targetLanguage: String?, moduleType: String) {
        // translate does its own null and empty checks. TTS starts with a null target, so only the
        // source validity is updated. Collections load only when all three values are non-null,
        // with the text trimmed: "  hello " is fetched as "hello", while translate receives it
        // untrimmed.
        translate(applicationContext, originalText, sourceLanguage, targetLanguage, TranslatorKind.Normal, moduleType)
        initTtsWithLanguages(applicationContext, sourceLanguage, null)
        originalText ?: return
        sourceLanguage ?: return
        targetLanguage ?: return
        fetchCollections(applicationContext, originalText.trim(), sourceLanguage, targetLanguage)
    }



    // 保存 GPT 对话记录到 Room，并加入历史列表
    fun saveGptHistory(sourceText: String, targetJson: String) {
        // Status 2 is the same value translate sets on success, and msgType marks the row as a GPT
        // record.
        val history = DictionaryHistory(sourceText, targetJson, msgType = TranslatorKind.Gpt, status = 2)
        viewModelScope.launch(Dispatchers.IO) {
            // The row id is assigned before the record is posted, so later changes by id can find
            // it in the list.
            val historyId = HiDatabase.getDatabase(getApplication<Application>()).historyDao().insert(history)
            history.id = historyId
            insertHistory(history)
        }
    }

    /**
     * Any null or empty argument, or a null context, does nothing. An existing row with a
     * different translation is replaced, a matching row is left alone, and otherwise a new row
     * stamped with the current time is inserted. historyRecordsState is not touched here.
     */
    fun updateHistoryRecord(context: Context?, content: String?, sourceLanguage: String?, targetLanguage: String?, translatedText: String?) {
        if (context == null || content.isNullOrEmpty() || sourceLanguage.isNullOrEmpty() || targetLanguage.isNullOrEmpty() || translatedText.isNullOrEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val dao = HiDatabase.getDatabase(context).historyDao()
            val existing = dao.findHistory(content, sourceLanguage, targetLanguage)
            if (existing != null && existing.targetText != translatedText) {
                // The replacement is a delete plus an insert, and the new row carries the old
                // millis, so the record keeps its original time.
                dao.delete(existing)
                dao.insert(
                    DictionaryHistory(
                        sourceText = content,
                        targetText = translatedText,
                        sourceLanguage = sourceLanguage,
                        targetLanguage = targetLanguage,
                        millis = existing.millis
                    )
                )
                return@launch
            }

            // Reached only when no row was found or the stored translation equals translatedText.
            if (existing != null && content == existing.sourceText && sourceLanguage == existing.sourceLanguage && targetLanguage == existing.targetLanguage) {
                return@launch
            }

            dao.insert(
                DictionaryHistory(
                    sourceText = content,
                    targetText = translatedText,
                    sourceLanguage = sourceLanguage,
                    targetLanguage = targetLanguage,
                    millis = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Newest first: the record is posted to index 0 so the add happens on the main thread.
     */
    private fun insertHistory(history: DictionaryHistory) {
        mainThread.post { historyRecordsState.add(0, history) }
    }

    fun clearHistoryId() {
        _historyId.value = -1L
    }

    /**
     * Publishes the history row for id, then its collect row, which is null when the record is not
     * collected.
     */
    fun loadStoredHistoryResult(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val storedHistory = HiDatabase.getDatabase(getApplication<Application>()).historyDao().getById(id)
            _history_result.setValueSafely(storedHistory)
            val storedCollected = HiDatabase.getDatabase(getApplication<Application>()).collectDao().getCollectByHistoryId(id)
            _collect.setValueSafely(storedCollected)
        }
    }

    /**
     * The first call creates the player and plays once the engine reports success; a failed start
     * plays nothing. Later calls hand playOrStop to setCallback rather than calling it directly.
     */
    fun playSourceText(context: Context, text: String, targetLanguage: String?) {
        if (ttsPlayer == null) {
            ttsPlayer = SpeechControllerImpl(context.applicationContext) { success ->
                if (success) {
                    playOrStop(text, targetLanguage)
                }
            }
            return
        }
        ttsPlayer?.setCallback {
            playOrStop(text, targetLanguage)
        }
    }

    /**
     * Works as a toggle: while speaking, a call stops playback. Otherwise it speaks content in
     * targetLanguage, and a null language does nothing.
     */
    private fun playOrStop(content: String, targetLanguage: String?) {
        val player = ttsPlayer ?: return
        if (player.isPlaying()) {
            player.stop()
        } else {
            if (targetLanguage == null) return
            player.play(content, targetLanguage)
        }
    }

    /**
     * 翻译文本并写入历史记录；isRetry 为 true 时复用 historyId 对应的已有记录。
     */
    fun translate(
        context: Context,
        text: String?,
        sourceLanguage: String?,
        targetLanguage: String?,
        messageType: TranslatorKind,
        moduleType: String = "",
        isRetry: Boolean = false,
        historyId: Long? = null,
    ) {
        // If any argument is null or empty, nothing is published, not even a loading event. A
        // retry without a historyId makes check throw IllegalStateException.
        if (text.isNullOrEmpty() || sourceLanguage.isNullOrEmpty() || targetLanguage.isNullOrEmpty()) return
        check(!isRetry || historyId != null)
        clearHistoryId()
        // For example "in" becomes "id". This form is stored on the record and sent in the log
        // events.
        val normalizedTarget = normalizeLanguageTag(targetLanguage)
        // Loading starts before the coroutine, and the last step of the coroutine sets it to
        // false.
        _collectStatus.setValueSafely(Event(true))
        viewModelScope.launch(Dispatchers.IO) {
            val dao = HiDatabase.getDatabase(getApplication<Application>()).historyDao()
            // A new record is built for a fresh request. A retry reloads the stored row, so its
            // msgType and targetText come from the database.
            val history = if (!isRetry) {
                DictionaryHistory(sourceText = text, sourceLanguage = sourceLanguage, targetLanguage = normalizedTarget)
            } else {
                dao.getById(historyId!!)
            }
            val id = if (isRetry) historyId else dao.insert(history)
            history.id = id!!
            // 0 marks the request in progress. The result below turns it into 1 for failure or 2
            // for success.
            history.status = 0
            context.logEvent(
                "Trans_start_translate",
                mapOf("moduleType" to moduleType, "source_language" to sourceLanguage, "target_language" to normalizedTarget)
            )
            // New records are posted to the top of the list; a retried record replaces its
            // existing entry by id.
            if (!isRetry) {
                history.msgType = messageType
                insertHistory(history)
            } else {
                historyRecordsState.notifyItemChanged(history)
            }
            // 按识别出的语言修正翻译方向
            val detectedLanguage = identifierLanguage(text)
            var fromLanguage: String? = sourceLanguage
            var toLanguage = normalizedTarget
            // Prefix checks let "zh" match "zh-CN". Example: source "en", target "zh", detected
            // "zh" swaps the direction to zh→en. Detected "fr" sends fr→zh. Detected "en" or no
            // detection keeps en→zh.
            if (detectedLanguage != null) {
                if (normalizedTarget.startsWith(detectedLanguage)) {
                    fromLanguage = normalizedTarget
                    toLanguage = sourceLanguage
                } else if (!sourceLanguage.startsWith(detectedLanguage)) {
                    fromLanguage = detectedLanguage
                }
            }
            // The record keeps the direction actually used, so after a swap its target is the
            // original source.
            history.targetLanguage = toLanguage
            // The switch picks which of the two translate helpers runs; both take the same
            // corrected direction.
            val data = if (!isAlternateTranslatorEnabled(context)) {
                translateWithDefault(context, text, fromLanguage!!, toLanguage)
            } else {
                translateWithAlternate(context, text, fromLanguage!!, toLanguage)
            }
            // Failure means no response, no data, success() false, or an empty or null
            // translation.
            val isFailure = if (data?.data != null && data.success()) {
                data.data?.translated.isNullOrEmpty()
            } else {
                true
            }
            if (isFailure) {
                context.logEvent(
                    "Trans_translate_failure",
                    mapOf("moduleType" to moduleType, "source_language" to sourceLanguage, "target_language" to normalizedTarget)
                )
                history.status = 1
            } else {
                context.logEvent(
                    "Trans_translate_success",
                    mapOf("moduleType" to moduleType, "source_language" to sourceLanguage, "target_language" to normalizedTarget)
                )
                history.status = 2
            }
            // A GPT record keeps its ChatComplete JSON, and only the first choice's content is
            // replaced by the translation; a null targetText stays null. Other kinds store the
            // whole response as JSON, or null when there was none.
            if (history.msgType == TranslatorKind.Gpt) {
                val targetText = history.targetText
                if (targetText != null) {
                    val gson = Gson()
                    val complete = gson.fromJson(targetText, ChatComplete::class.java)
                    val translated = data?.data?.translated
                    if (translated != null) {
                        complete.choices?.firstOrNull()?.message?.content = translated
                    }
                    history.targetText = gson.toJson(complete)
                }
            } else {
                history.targetText = if (data != null) Gson().toJson(data) else null
            }
            // Each audio value that is present goes to its own AudioDownloader.
            data?.data?.uk_audio?.let { AudioDownloader().download(context, it) }
            data?.data?.us_audio?.let { AudioDownloader().download(context, it) }
            // The list copy is posted before the database update. The result LiveData and the
            // final loading event are set whether the run succeeded or failed.
            historyRecordsState.notifyItemChanged(history)
            dao.update(history)
            _translateResult.setValueSafely(data)
            _history_result.setValueSafely(history)
            _collectStatus.setValueSafely(Event(false))
        }
    }

    /**
     * 收藏或取消收藏指定历史记录。
     */
    fun toggleCollect(historyId: Long) {
        // Acts as a toggle keyed by history id. A new collect copies the history fields, with a
        // null translation stored as "". collect then publishes the new row, or null after
        // removal.
        viewModelScope.launch(Dispatchers.IO) {
            val history = HiDatabase.getDatabase(getApplication<Application>()).historyDao().getById(historyId)
            val collectDao = HiDatabase.getDatabase(getApplication<Application>()).collectDao()
            if (collectDao.getCollectByHistoryId(historyId) == null) {
                val collect = DictionaryCollect(
                    history.id,
                    history.sourceText,
                    history.targetText ?: "",
                    history.sourceLanguage,
                    history.targetLanguage
                )
                collectDao.insertCollect(collect)
                _collect.setValueSafely(collect)
            } else {
                collectDao.deleteByHistoryId(historyId)
                _collect.setValueSafely(null)
            }
        }
    }

    /**
     * 向 GPT 提问，并把结果写入历史记录。
     */
    fun askGpt(text: String) {
        // Empty language tags mark the record as a question rather than a translation. It is saved
        // and shown with status 0 before the request starts.
        clearHistoryId()
        viewModelScope.launch(Dispatchers.IO) {
            val dao = HiDatabase.getDatabase(getApplication<Application>()).historyDao()
            val history = DictionaryHistory(text, sourceLanguage = "", targetLanguage = "", msgType = TranslatorKind.Gpt)
            history.id = dao.insert(history)
            history.status = 0
            insertHistory(history)
            // Any exception while signing or sending ends as null, and null becomes status 1. The
            // request holds one user message with the text.
            val complete = try {
                val sign = buildRequestSign(getApplication<Application>(), "en")
                val service: ApiService = ApiClient.getService()
                service.chatCompletions(
                    sign.timestamp,
                    sign.appId,
                    sign.signature,
                    sign.nonce,
                    ChatRequest(ChatModel.GPT_4.value, listOf(ChatMessage("user", text)), false)
                )
            } catch (e: Exception) {
                null
            }
            if (complete != null) {
                // The whole completion is stored as JSON. A later GPT retry through translate
                // parses this form as ChatComplete.
                history.targetText = Gson().toJson(complete)
                history.status = 2
            } else {
                history.status = 1
            }
            historyRecordsState.notifyItemChanged(history)
            dao.update(history)
        }
    }

    // 把 "in" 统一成 "id"
    fun normalizeLanguageTag(languageTag: String): String {
        // The comparison ignores case, so "IN" also gives "id". Only the exact tag is mapped, so
        // "in-ID" is returned unchanged.
        return if ("in".equals(languageTag, ignoreCase = true)) "id" else languageTag
    }

    /**
     * 初始化两端语言的 TTS 可用状态，并缓存播放器实例以供入口复用。
     */
    fun initTtsWithLanguages(context: Context, sourceLanguage: String?, targetLanguage: String?) {
        // The first call creates the player. If the engine starts, both languages are checked; if
        // it fails, each non-null language gets Event(false). Later calls give the check to
        // setCallback.
        if (ttsPlayer == null) {
            ttsPlayer = SpeechControllerImpl(context.applicationContext) { success ->
                if (success) return@SpeechControllerImpl updateTtsAvailability(sourceLanguage, targetLanguage)
                sourceLanguage?.run { _sourceTtsValidity.setValueSafely(Event(false)) }
                targetLanguage?.run { _targetTtsValidity.setValueSafely(Event(false)) }
            }
            return
        }
        ttsPlayer?.setCallback {
            updateTtsAvailability(sourceLanguage, targetLanguage)
        }
    }

    /**
     * 当发音状态发生变化时，同步更新两端 TTS 的激活标记，驱动 UI 即时响应。
     */
    private fun updateTtsAvailability(sourceLanguage: String?, targetLanguage: String?) {
        // A null language leaves its LiveData unchanged. A missing player counts as not valid.
        sourceLanguage?.run {
            _sourceTtsValidity.setValueSafely(Event(ttsPlayer?.isValid(this) ?: false))
        }
        targetLanguage?.run {
            _targetTtsValidity.setValueSafely(Event(ttsPlayer?.isValid(this) ?: false))
        }
    }

    /**
     * 把查询结果包装成历史记录并发布到 history_result。
     */
    fun saveCurrentText(applicationContext: Context, content: String?, translatedText: String?, sourceLanguage: String?, targetLanguage: String?, shouldSave: Boolean = true, moduleType: String) {
        val normalizedContent = content ?: ""
        // Builds a dictionary response from the given text and translation, with both language
        // tags attached, and serializes it the way translate stores non-GPT results.
        val bingHistory = Gson().toJson(DictionaryData(1000, data = Data(word = content, source = content, translated = translatedText)).apply { sourceLanTag = sourceLanguage; targetLanTag = targetLanguage })
        val history = DictionaryHistory(
            sourceText = normalizedContent,
            targetText = bingHistory,
            sourceLanguage = sourceLanguage ?: "",
            targetLanguage = targetLanguage ?: "",
        )
        // Only publishes the record. No database row is written, so the record never gets an id
        // from insert.
        _history_result.setValueSafely(history)
    }

    /**
     * ViewModel 销毁时释放 TTS 实例，确保没有悬空引用。
     */
    override fun onCleared() {
        super.onCleared()
        // The player is released first, then the separate handler property is cleared. Errors from
        // removing callbacks or quitting its looper are printed, and the handler is set to null in
        // every case.
        ttsPlayer?.destroy()
        ttsPlayer = null
        try {
            handler?.removeCallbacksAndMessages(null)
            handler?.looper?.quit()
        } catch (e:Exception) {
            e.printStackTrace()
        }finally {
            handler=null
        }
    }

    /**
     * 根据源文本与语言刷新收藏列表。
     */
    fun fetchCollections(context: Context, text: String, sourceLanguageTag: String, targetLanguageTag: String) {
        // The query runs on IO, and the list is replaced in one posted main-thread task.
        viewModelScope.launch(Dispatchers.IO) {
            val data = HiDatabase.getDatabase(context).collectDao().findCollects(text, sourceLanguageTag, targetLanguageTag)
            mainThread.post { _history.replaceWith(data) }
        }
    }

    // Languages, translate switch and on-device models (formerly DictionaryViewModel.2.kt)

    object VoidIgnoreCallback : (Void?) -> Unit {
        override fun invoke(p1: Void?) {
        }
    }
    /**
     * Public and nullable; onCleared removes its callbacks, quits its looper and sets it to null.
     */
    var handler : Handler?= null
    private val _sourceLanguage =  MutableLiveData<String>()
    val sourceLanguageLive :LiveData<String> = _sourceLanguage
    private val _targetLanguage = MutableLiveData<String>()
    val targetLanguageLive :LiveData<String> = _targetLanguage
    private val sourceLanguageStatus =  MutableLiveData<String>()
    val sourceLanguageStatusLive :LiveData<String> = sourceLanguageStatus
    private val targetLanguageStatus =  MutableLiveData<String>()
    val targetLanguageStatusLive :LiveData<String> = targetLanguageStatus
    private val languageLoadState =MutableLiveData<String>()
    val languageLoadStateLive :LiveData<String> = languageLoadState
    private val translationResult = MutableLiveData<String>()
    val translationResultLive :LiveData<String> = translationResult
    private val translationError =MutableLiveData<String>()
    val translationErrorLive :LiveData<String> = translationError
    private val translationProgress = MutableLiveData<String>()
    val translationProgressLive :LiveData<String> = translationProgress
    private val downloadState = MutableLiveData<String>()
    val downloadStateLive :LiveData<String> = downloadState
    private val modelState = MutableLiveData<String>()
    val modelStateLive :LiveData<String> = modelState
    val dictionaryStore = DictionaryStore("dictionary", 2)

    /**
     * Read from preferences when the view model is constructed, and true when nothing has been
     * saved yet.
     */
    private val translateEnabled = MutableLiveData(loadTranslateEnabled())
    val translateEnabledLive :LiveData<Boolean> = translateEnabled

    /**
     * Initializers and init blocks run in textual order, so the language LiveData above already
     * exist when the coroutine writes them. The properties declared below this block are not set
     * up yet at this point.
     */
    init {
        loadLanguagesFromPrefs(context())
    }

    private val dictionaryState =  MutableLiveData<String>()
    val dictionaryStateLive :LiveData<String> = dictionaryState

    fun loadTranslateEnabled(): Boolean {
        val preferenceHolder= PreferenceHolder
        return preferenceHolder.getBoolean(DICTIONARY_TRANSLATE_LANGUAGE, true)
    }
    /**
     * Takes the first entry of each language list and sets the LiveData only when the value
     * differs, so observers are not notified for an unchanged language. An empty list leaves the
     * value as it is.
     */
    fun syncLanguagePreferences() {
        viewModelScope.launch(context= DispatcherProvider.io()) {
            val newSource = getLanguageList(context(), 7).firstOrNull()
            newSource?.let {
                if (it != sourceLanguageLive.value) {
                    LiveDataUtils.set(_sourceLanguage, it)
                }
            }
            val newTarget = getLanguageList(context(), 8).firstOrNull()
            newTarget?.let {
                if (it != targetLanguageLive.value) {
                    LiveDataUtils.set(_targetLanguage, it)
                }
            }
        }
    }


    /**
     * The value is stored before it is published, so a reload through loadTranslateEnabled gives
     * the same value as the LiveData.
     */
    fun saveTranslateEnabled(value: Boolean) {
        viewModelScope.launch {
            val preferenceHolder =PreferenceHolder
            preferenceHolder.putBoolean(DICTIONARY_TRANSLATE_LANGUAGE, value)
            LiveDataUtils.set(translateEnabled, value)
        }
    }
    fun downloadModel(sourceLanguageCode: String, onDownloaded: () -> Unit = {}) {
        // Always English to the given language. A tag ML Kit does not recognise falls back to
        // English; for example "ja" downloads the English–Japanese model.
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(TranslateLanguage.ENGLISH)
            .setTargetLanguage(TranslateLanguage.fromLanguageTag(sourceLanguageCode) ?: TranslateLanguage.ENGLISH)
            .build()
        val translator = Translation.getClient(options)
        val conditions = DownloadConditions.Builder().build()
        // onDownloaded runs only on success, and the translator is closed once the task completes,
        // whether it succeeded or failed.
        translator.downloadModelIfNeeded(conditions)
            .addOnSuccessListener(
                VoidIgnoreCallback
            )
            .addOnSuccessListener { onDownloaded() }
            .addOnFailureListener { _ ->
                // Download failures are ignored
            }
            .addOnCompleteListener { translator.close() }
    }
    /**
     * A null context does nothing. Otherwise the saved source language and the saved fallback
     * target are published from IO.
     */
    fun loadLanguagesFromPrefs(context: Context?) {
        if (context == null) {
            return
        }
        viewModelScope.launch(context= DispatcherProvider.io()) {
            val source = context.getSavedLanguage()
            LiveDataUtils.set(_sourceLanguage,source)
            val target = context.getSavedFallbackLanguage()
            LiveDataUtils.set(_targetLanguage,target)
        }
    }
    companion object {
        private const val DICTIONARY_TRANSLATE_LANGUAGE = "dictionary_translate_selected_language_type"
    }

    // The chat screen's language pair
    val sourceLanguage: StateFlow<String> =
        sourceLanguageLive.asFlow().stateIn(viewModelScope, SharingStarted.Eagerly, getEnglishTag())
    val targetLanguage: StateFlow<String> =
        targetLanguageLive.asFlow().stateIn(viewModelScope, SharingStarted.Eagerly, getDeviceLanguage())
    /**
     * isSwapped is the negation of this flag, so it is false while the flag keeps its initial
     * true.
     */
    private val _isSourceFirst = MutableStateFlow(true)
    val isSourceFirst: StateFlow<Boolean> = _isSourceFirst
    // Swapped: the chat translates target -> source.
    val isSwapped: Boolean get() = !_isSourceFirst.value

    // The call forms of the chat, result and quick-translate screens
    fun translate(context: Context, text: String?, sourceLanguage: String?, targetLanguage: String?, moduleType: String) =
        onNewTranslationText(context, text, sourceLanguage, targetLanguage, moduleType)

    /**
     * Both this and retranslate pass isRetry false, so each call inserts a new history record
     * rather than reusing one.
     */
    fun translateWithKind(context: Context, text: String?, sourceLanguage: String?, targetLanguage: String?, kind: TranslatorKind, moduleType: String) =
        translate(context, text, sourceLanguage, targetLanguage, kind, moduleType)

    fun retranslate(context: Context, text: String?, sourceLanguage: String?, targetLanguage: String?, kind: TranslatorKind, moduleType: String) =
        translate(context, text, sourceLanguage, targetLanguage, kind, moduleType)

    /**
     * moduleType falls back to "", and a retry reuses the row for id instead of inserting a new
     * one.
     */
    fun getTranslate(activity: Context, text: String?, sourceLanguage: String?, targetLanguage: String?, msgType: TranslatorKind, retry: Boolean, id: Long) =
        translate(activity, text, sourceLanguage, targetLanguage, msgType, isRetry = retry, historyId = id)

    /**
     * Both names check TTS for both languages, unlike onNewTranslationText, which checks the
     * source only.
     */
    fun updateLanguages(context: Context, sourceLanguage: String?, targetLanguage: String?) =
        initTtsWithLanguages(context, sourceLanguage, targetLanguage)

    fun initSpeechPlayer(context: Context, sourceLanguage: String?, targetLanguage: String?) =
        initTtsWithLanguages(context, sourceLanguage, targetLanguage)

    /**
     * Both speak names toggle playback through the shared player.
     */
    fun speak(context: Context, text: String, language: String?) = playSourceText(context, text, language)

    fun speakText(context: Context, text: String, language: String?) = playSourceText(context, text, language)

    /**
     * Both saveHistory and updateHistory run the same three-case database update.
     */
    fun saveHistory(context: Context?, sourceText: String?, sourceLanguage: String?, targetLanguage: String?, targetText: String?) =
        updateHistoryRecord(context, sourceText, sourceLanguage, targetLanguage, targetText)

    /**
     * Saves a finished GPT exchange as a successful record at the top of the list.
     */
    fun saveHistory(sourceText: String, targetJson: String) = saveGptHistory(sourceText, targetJson)

    fun updateHistory(context: Context?, text: String?, sourceLanguage: String?, targetLanguage: String?, translatedText: String?) =
        updateHistoryRecord(context, text, sourceLanguage, targetLanguage, translatedText)

    /**
     * Only publishes a record to history_result; nothing is written to the database.
     */
    fun saveTranslatedHistory(context: Context, text: String?, targetText: String?, sourceLanguage: String?, targetLanguage: String?, fromTag: String) =
        saveCurrentText(context, text, targetText, sourceLanguage, targetLanguage, moduleType = fromTag)

    /**
     * Reloads both the history row and its collect state for id.
     */
    fun refreshCollectStatus(id: Long) = loadStoredHistoryResult(id)

    /**
     * Keeps an existing collect that already has a translation and refreshes the collect list.
     */
    fun addCollect(context: Context?, text: String, targetText: String, sourceLanguage: String, targetLanguage: String) =
        updateHistoryFav(context, text, targetText, sourceLanguage, targetLanguage)
}

// The chat list is read while the screen is laid out, so it changes on the main thread only, in the
// order of the calls: a change from an IO thread in the middle of a layout pass breaks the lazy list.
private val mainThread = Handler(Looper.getMainLooper())

// The record changed in place, and the list holds that same object: an equal copy set in its
// place is no change to the list, so the copy goes in by a removal and an insertion.
private fun SnapshotStateList<DictionaryHistory>.notifyItemChanged(history: DictionaryHistory) {
    // The copy is taken on the calling thread, so the posted change carries the record's values at
    // this moment even while the IO coroutine keeps changing them. An id that is no longer in the
    // list changes nothing.
    val copy = history.copy()
    mainThread.post {
        val index = indexOfFirst { it.id == copy.id }
        if (index >= 0) { removeAt(index); add(index, copy) }
    }
}

/**
 * Both steps run in the same posted task, so no other posted change can land between the clear and
 * the refill.
 */
private fun <T> SnapshotStateList<T>.replaceWith(items: List<T>) {
    clear()
    addAll(items)
}
