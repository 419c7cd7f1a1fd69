/*
 * Drives a lock screen that shows a few vocabulary words, each with a background image, followed
 * by a closing compliment page. initData fills the observable items list, and the per-word actions
 * (translate, learn, play, star) later replace or remove entries in it. Word changes are saved
 * back to the lock screen database. Starring a word also adds it to, or removes it from, the
 * dictionary history and favorites tables. The isTranslating and isStarBusy flags drop repeat taps
 * while a request is still running.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import androidx.startup.AppInitializer
import com.lorrovia.dictionary.room.HiDatabase
import com.lorrovia.translate.lockscreen.LockscreenSetupProvider
import com.lorrovia.translate.lockscreen.applySetup
import com.lorrovia.translate.lockscreen.isSetupComplete
import com.lorrovia.translate.lockscreen.readLevelCode
import com.lorrovia.translate.lockscreen.room.LockScreenDataTable
import com.lorrovia.translate.lockscreen.room.LockScreenDatabase
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.dictionary.info.Data
import com.lorrovia.translate.ui.dictionary.info.DictionaryData
import com.lorrovia.translate.ui.dictionary.translate.TranslateRequest
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LockScreenViewModel(application: Application) : AndroidViewModelBase(application) {

    /**
     * Set before the translate coroutine starts and cleared when it ends, so taps made in between
     * return at once.
     */
    @Volatile
    private var isTranslating = false
    @Volatile
    private var isStarBusy = false

    val timeText = mutableStateOf("")
    val dateText = mutableStateOf("")
    /**
     * Holds WordLockScreenModel pages followed by one ComplimentLockScreenModel, which is why the
     * element type is Any.
     */
    val items = mutableStateListOf<Any>()
    /**
     * AppInitializer hands back the LockScreenDatabase that LockscreenSetupProvider creates,
     * reusing it if that initializer has already run.
     */
    private val database: LockScreenDatabase by lazy {
        AppInitializer.getInstance(application)
            .initializeComponent(LockscreenSetupProvider::class.java)
    }
    val selectedItem = mutableStateOf<Any?>(null)

    private var style: WordLevel = WordLevel.DEFAULT

    fun initData() {
        viewModelScope.launch(DispatcherProvider.io) {

            val readLevel = readLevelCode(getApplication<Application>())
            // A stored code that matches no WordLevel falls back to DEFAULT.
            style = WordLevel.values().firstOrNull { it.code() == readLevel } ?: WordLevel.DEFAULT

            val list = LockScreenWordLoader.loadWordsForCategory(
                database,
                getApplication<Application>(),
                style,
                5
            )

            // Shuffled once per load, so the same words get different backgrounds on each run.
            val imageUris =
                readImageUris(getApplication<Application>()).shuffled()
            val listWord = mutableListOf<WordLockScreenModel>()
            // Word i takes image i. With 5 words, images 0 to 4 are used and index 5 goes to the
            // compliment page, so the asset needs more images than words.
            list.forEachIndexed { index, table ->
                listWord.add(WordLockScreenModel(table, false, imageUris[index]))
            }
            // The image after the last word backs the closing compliment page
            val last = imageUris[listWord.size]
            // The list is changed only on the main dispatcher, and the compliment page is added
            // after the words so it is always the last page.
            withContext(DispatcherProvider.main) {
                items.addAll(listWord)
                items.add(ComplimentLockScreenModel(last))
            }
            updateClock()
        }
    }

    fun isSetupNeeded(context: Context): Boolean {
        return !isSetupComplete(context)
    }

    suspend fun setupLockScreen(context: Context) {
        applySetup(context)
    }

    /**
     * Expects a JSON array of objects, each with a string "imageUri". URIs come back in file
     * order, and the caller shuffles them.
     */
    private fun readImageUris(context: Context): List<String> {
        val inputStream = context.assets.open("lock_screen_images.json")
        val reader = InputStreamReader(inputStream)
        val gson = Gson()
        val jsonArray = gson.fromJson(reader, JsonArray::class.java)
        reader.close()

        val uris = mutableListOf<String>()
        for (element in jsonArray) {
            val jsonObject = element as JsonObject
            val uri = jsonObject.get("imageUri").asString
            uris.add(uri)
        }
        return uris
    }

    /**
     * Logs one event each time a scroll settles on a page, meaning the fraction returns to 0 after
     * being nonzero. For fractions 0.4, 0.9 and then 0, only the final call logs.
     */
    private val pageScrollListener = { page: Int, fraction: Float, px: Int ->
        if (fraction == 0f && pageOffset != 0f) {
            Analytics5.logEvent(
                getApplication<Application>(),
                "Lock_slide_page",
                mapOf("page" to page.toString())
            )
        }
        pageOffset = fraction
    }

    /**
     * The fraction from the previous callback, which the listener compares against to detect
     * settling.
     */
    private var pageOffset: Float = 0f

    fun getPageScrollListener() = pageScrollListener

    override fun onCleared() {
        super.onCleared()
        try {
            // Closes the dispatcher that the translate, learn, play and star coroutines use. Any
            // exception is printed and not rethrown.
            DebugLogger.dispatcher().close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun enterApp(activity: Activity) {
        Analytics5.logEvent(activity.application, "Lock_enter")
        // Reopens this app's own launcher entry with a deep-link URI as data, then finishes the
        // lock screen activity.
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        val uri = Uri.parse("hitranslate://com.zaz.translate/mine?PAGE_TYPE=301")
        launchIntent?.data = uri
        activity.startActivity(launchIntent)
        activity.finish()
    }

    fun openFindMore(activity: Activity) {
        Analytics5.logEvent(activity.application, "Lock_Find_More")
        logTranslateStart("module_lock_findmore")
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        // Launches the app's main entry with this extra set, so the receiver can tell the launch
        // came from the lock screen.
        launchIntent?.putExtra("lockscreen_into_main", true)
        activity.startActivity(launchIntent)
        activity.finish()
    }

    /**
     * New formatters are built on each call, so no formatter state is shared between callers. At
     * 14:07 on a Tuesday, 5 March, this gives "14:07" and "Mar 5 / Tue".
     */
    fun updateClock() {
        val now = Date()
        val timeFormatter = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val dateFormatter = SimpleDateFormat("MMM d / EEE", Locale.ENGLISH)
        timeText.value = timeFormatter.format(now)
        dateText.value = dateFormatter.format(now)
    }

    /**
     * Shows or hides a word's translation, fetching it only if the table does not already hold
     * one. On failure ensureTranslation shows a toast and the page stays as it was.
     */
    fun translateItem(item: WordLockScreenModel) {
        if (isTranslating) {
            return
        }
        isTranslating = true
        viewModelScope.launch(DebugLogger.dispatcher()) {
            Analytics5.logEvent(getApplication<Application>(), "Lock_trans_click")
            logTranslateStart("module_lock_translate")
            val requestTo = ensureTranslation(item)
            if (!TextUtils.isEmpty(requestTo)) {
                val table = item.table.copy(translation = requestTo)
                // Flipping isParaphrased shows or hides the translation. Storing it in the table
                // means later taps skip the network.
                val updatedItem = item.copy(
                    table = table,
                    isParaphrased = !item.isParaphrased
                )
                withContext(DispatcherProvider.main) {
                    try {
                        // Returns -1 if this exact item has already been replaced or removed, for
                        // example learned in the meantime. In that case neither the list nor the
                        // database is changed.
                        val index = this@LockScreenViewModel.items.indexOf(item)
                        if (index != -1) {
                            // Inserting before removing keeps the page position. updatedItem differs from
                            // item, so remove() drops the old entry.
                            this@LockScreenViewModel.items.add(index, updatedItem)
                            this@LockScreenViewModel.items.remove(item)
                            LockScreenWordLoader.saveWordTables(
                                database,
                                arrayListOf(table)
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            isTranslating = false
        }
    }

    private fun logTranslateStart(moduleType: String) {
        viewModelScope.launch(DispatcherProvider.io) {
            Analytics5.logEvent(
                getApplication<Application>(),
                "Trans_start_learn",
                mapOf("moduleType" to moduleType)
            )
        }
    }

    /**
     * Marks the word read with today's date, both as a Date and as a yyyy-MM-dd string. It removes
     * the page from the list first, then saves the table.
     */
    fun learnItem(item: WordLockScreenModel) {
        viewModelScope.launch(DebugLogger.dispatcher()) {
            logTranslateStart("module_lock_learn")
            val now = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val dayStr = formatter.format(now)
            val table = item.table.copy(
                isRead = true,
                readDate = now,
                readDateString = dayStr
            )
            withContext(DispatcherProvider.main) {
                items.remove(item)
            }
            LockScreenWordLoader.saveWordTables(database, arrayListOf(table))
        }
        // Logged on the calling thread right away, without waiting for the coroutine.
        Analytics5.logEvent(getApplication<Application>(), "Lock_know_click")
    }

    fun playItem(item: WordLockScreenModel) {
        viewModelScope.launch(DebugLogger.dispatcher()) {
            SpeechPlayer.speak(item.table.word, Locale.ENGLISH)
        }
        Analytics5.logEvent(getApplication<Application>(), "Lock_screen_play")
    }

    /**
     * Flips the favorite flag only after a translation is available, because the favorites entry
     * stores it. Without a translation the flag is reset and nothing changes.
     */
    fun toggleStar(item: WordLockScreenModel) {
        if (isStarBusy) {
            return
        }
        isStarBusy = true
        viewModelScope.launch(DebugLogger.dispatcher()) {
            var requestTo = ensureTranslation(item)
            logTranslateStart("module_lock_star")
            if (TextUtils.isEmpty(requestTo)) {
                isStarBusy = false
                return@launch
            }
            val newFavorite = item.table.isFavorite.not()
            val table = item.table.copy(isFavorite = newFavorite)
            // Unlike translateItem, only isFavorite changes here, and isParaphrased keeps its
            // value.
            val updatedItem = item.copy(table = table)
            withContext(DispatcherProvider.main) {
                val index = this@LockScreenViewModel.items.indexOf(item)
                if (index != -1) {
                    try {
                        this@LockScreenViewModel.items.add(index, updatedItem)
                        this@LockScreenViewModel.items.remove(item)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            LockScreenWordLoader.saveWordTables(database, arrayListOf(table))
            // Cannot be null here, because the empty check above returned for both null and empty
            // values.
            persistTable(item.table, newFavorite, requestTo!!)
            Analytics5.logEvent(
                getApplication<Application>(),
                "Lock_star_click",
                mapOf("star" to newFavorite.toString())
            )
            isStarBusy = false
        }
    }

    /**
     * Translates from English into the device's current language. Network exceptions are printed
     * and give null, as does a response with no texts, and only the first returned text is used.
     */
    private suspend fun requestTranslation(item: WordLockScreenModel) =
        withContext(DebugLogger.dispatcher()) {
            val word = item.table.word
            val from = Locale.ENGLISH.language
            val to = Locale.getDefault().language
            val signedRequest =
                SignedRequestUtils.createRequest(getApplication<Application>(), to)
            val response = try {
                ApiClient.getService().translate(
                    signedRequest.timestamp,
                    signedRequest.appId,
                    signedRequest.signature,
                    signedRequest.nonce,
                    TranslateRequest(to, listOf(word))
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            response?.data?.texts?.firstOrNull()
        }

    // Adds the word to the dictionary favorites, or removes it from them
    private suspend fun persistTable(
        table: LockScreenDataTable,
        isAdd: Boolean,
        translation: String
    ) {
        withContext(DebugLogger.dispatcher()) {
            // Removal finds the history row by word and languages, then deletes the favorites row
            // with that history id. If no history row is found it does nothing.
            if (isAdd.not()) {
                val source = table.sourceLanguage
                // A table without a target language uses the device language, matching the target
                // requestTranslation used.
                val target = table.targetLanguage ?: Locale.getDefault().language
                val query = HiDatabase.getDatabase(getApplication<Application>())
                    .historyDao()
                    .queryHistory(table.word, source, target) ?: return@withContext
                HiDatabase.getDatabase(getApplication<Application>())
                    .collectDao()
                    .deleteCollect(query.id)
            } else {
                val word = table.word
                val source = table.sourceLanguage
                val target = table.targetLanguage ?: Locale.getDefault()
                    .language
                // The translation is wrapped in a DictionaryData object and stored as JSON in the
                // history row's targetText.
                val info = DictionaryData(
                    code = 1000,
                    data = Data(word, source, null, null, null, null, null, translation)
                )
                val history = DictionaryHistory(
                    sourceText = word,
                    targetText = Gson().toJson(info),
                    sourceLanguage = source,
                    targetLanguage = target,
                    msgType = TranslatorKind.Dictionary,
                    status = 2
                )
                val insertId = HiDatabase.getDatabase(getApplication<Application>())
                    .historyDao()
                    .insertHistory(history)
                // The favorites row reuses the history insert id, and the removal branch relies on
                // this to delete it by history id.
                val collect = DictionaryCollect(
                    id = insertId,
                    sourceText = word,
                    targetText = history.targetText ?: "",
                    sourceLanguage = history.sourceLanguage,
                    targetLanguage = history.targetLanguage
                )
                HiDatabase.getDatabase(getApplication<Application>())
                    .collectDao()
                    .insertCollect(collect)
            }
        }
    }

    /**
     * Prefers the translation already stored in the table, and goes to the network only when that
     * is null or empty.
     */
    private suspend fun ensureTranslation(item: WordLockScreenModel): String? {
        var requestTo = item.table.translation
        if (TextUtils.isEmpty(requestTo)) {
            requestTo = requestTranslation(item)
        }
        // A toast is shown on the main thread when no translation is available. The null or empty
        // value is still returned, and each caller checks it.
        if (TextUtils.isEmpty(requestTo)) {
            withContext(DispatcherProvider.main) {
                Toast.makeText(
                    getApplication<Application>(),
                    R.string.get_translation_failure,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        return requestTo
    }
}
