/*
 * Fills a Room-backed lock screen word database from JSON word lists and hands out batches of its
 * rows. The lists come either from a Play asset pack or from the app's bundled assets.
 * checkAndDownloadPack reads the pack's state. An installed pack is imported at once; a missing,
 * failed or canceled pack is fetched, and PackStatusCallback watches its progress flow and imports
 * the files once the status reaches COMPLETED. A fixed filename table maps each JSON file to a
 * dictionary name, and insertWordItems turns the parsed entries into rows tagged English.
 * loadWordsForCategory reads rows for one level and marks them as shown.
 */
package unnamed

import android.content.Context
import com.lorrovia.translate.lockscreen.model.LockScreenDataList
import com.lorrovia.translate.lockscreen.room.LockScreenDataTable
import com.lorrovia.translate.lockscreen.room.LockScreenDatabase
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import com.google.android.play.core.ktx.requestFetch
import com.google.android.play.core.ktx.requestPackStates
import com.google.android.play.core.ktx.requestProgressFlow
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Loads the lock screen's word lists into its database. */
object LockScreenWordLoader {
    /**
     * Key used to request the pack, to read its state and to look up its install location.
     */
    private const val PACK_NAME = "asset_pack_lock_screen_word_data"

    /**
     * Runs on the IO dispatcher, and returns once the pack has been imported, skipped, or its
     * progress flow has been collected.
     */
    suspend fun checkAndDownloadPack(context: Context, db: LockScreenDatabase) {
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val assetPackManager = AssetPackManagerFactory.getInstance(appContext)
            val packNames = arrayListOf(PACK_NAME)
            // The status is null when the pack is not in the returned map; the when below sends
            // null to its else branch, so nothing is fetched.
            assetPackManager.requestPackStates(packNames).packStates()[PACK_NAME]?.status().let {
                DebugLogger.d("LockscreenSetupProvider#status=$it")
                when (it) {
                    AssetPackStatus.COMPLETED -> {
                        importDownloadedFiles(context, db)
                        return@withContext
                    }

                    // Only these three states go on to a new fetch; any other state, such as one
                    // still downloading, returns without a request.
                    AssetPackStatus.NOT_INSTALLED, AssetPackStatus.FAILED, AssetPackStatus.CANCELED -> {}
                    else -> return@withContext
                }
                DebugLogger.d("LockscreenSetupProvider#start requestFetch")
                Analytics5.logEvent(appContext, "SE_lock_screen_vocabulary_download")
                assetPackManager.requestFetch(packNames)
                val progressFlow = assetPackManager.requestProgressFlow(packNames)
                val callback = PackStatusCallback(context, db)
                // collect suspends this coroutine while progress updates arrive, and passes each
                // one to the callback.
                progressFlow.collect(callback)
            }
        }
    }

    /**
     * Imports every known word file from the installed pack's assets folder.
     */
    private suspend fun importDownloadedFiles(context: Context, db: LockScreenDatabase) {
        val assetPackManager = AssetPackManagerFactory.getInstance(context.applicationContext)
        // Queries the pack state first; the state itself is not used here.
        assetPackManager.requestPackStates(arrayListOf(PACK_NAME)).packStates()[PACK_NAME]?.status()
        val packLocation = assetPackManager.packLocations[PACK_NAME]
        // Files whose names are not in this table are skipped, so a new word file needs an entry
        // here and in importAllAssetData.
        val dataFiles = hashMapOf(
            "lock_screen_word_1_default.json" to WordLevel.DEFAULT.key(),
            "lock_screen_word_2_ielts_core.json" to WordLevel.IELTS_CORE.key(),
            "lock_screen_word_3_toefl_core.json" to WordLevel.TOEFL_CORE.key(),
            "lock_screen_word_4_beginner.json" to WordLevel.BEGINNER.key(),
            "lock_screen_word_5_elementary.json" to WordLevel.ELEMENTARY.key(),
            "lock_screen_word_6_advanced.json" to WordLevel.ADVANCED.key(),
            "lock_screen_word_7_ielts_all.json" to WordLevel.IELTS_ALL.key(),
            "lock_screen_word_7_toefl_all.json" to WordLevel.TOEFL_ALL.key(),
        )
        val dataFileDir = File(packLocation?.assetsPath() + File.separator + "lock_screen_word_data")
        DebugLogger.d("LockscreenSetupProvider#dataFileDir=${dataFileDir.path}  exists=${dataFileDir.exists()}")
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // imported.
        dataFileDir.listFiles()?.forEach {
            val fileName = it.name
            val path = it.path
            val dictionaryName = dataFiles[fileName]
            DebugLogger.d("LockscreenSetupProvider#path=$path  dictionaryName=$dictionaryName fileName=$fileName")
            if (dictionaryName != null) {
                importDataFile(db, dictionaryName, path)
            }
        }
        DebugLogger.d("lock screen data download completed.  parser end.packName=$PACK_NAME")
    }

    /**
     * Returns up to limit rows for the level. If none are found, every bundled list is inserted
     * under the DEFAULT key, and the query runs again only if that read found entries. For
     * example, an empty table with 300 bundled entries inserts 300 DEFAULT rows and then queries
     * again by the level's own name.
     */
    suspend fun loadWordsForCategory(db: LockScreenDatabase, context: Context, tag: WordLevel, limit: Int): List<LockScreenDataTable> {
        val name = tag.key()
        var items = queryWordsByName(db, name, limit)
        if (items.isEmpty()) {
            val dataList = fetchWordList(db, context, WordLevel.DEFAULT.key())
            items = if (dataList.isEmpty()) {
                emptyList()
            } else {
                queryWordsByName(db, name, limit)
            }
        }
        // The rows are saved as shown, and the saved copies are returned, so a later save of one of
        // them (a paraphrase) keeps it shown.
        return items.map { it.copy(isShown = true) }.also { saveWordTables(db, it) }
    }

    /**
     * Passes two false flags and the limit, widened to Long, to the DAO.
     */
    suspend fun queryWordsByName(
        db: LockScreenDatabase,
        name: String,
        limit: Int
    ) = db.lockScreenDao().findByDictionaryAndStatus(name, false, false, limit.toLong())

    /**
     * Takes every root asset whose name ends in .json and contains lock_screen_word, and joins all
     * of their entries into one list in listing order; with no such asset it returns an empty
     * list.
     */
    suspend fun readAssetDataLists(context: Context): LockScreenDataList {
        return withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val assetManager = appContext.resources.assets
            val patternStrings =
                assetManager.list("")?.filter { it.endsWith(".json") && it.contains("lock_screen_word") } ?: listOf()
            val dataList = LockScreenDataList()
            patternStrings.forEach {
                val inputStream = assetManager.open(it)
                val list = Gson().fromJson(InputStreamReader(inputStream), LockScreenDataList::class.java)
                inputStream.close()
                dataList.addAll(list)
            }
            dataList
        }
    }

    /**
     * Imports each bundled file in the table under its mapped dictionary name; HashMap iteration
     * gives no fixed file order.
     */
    suspend fun importAllAssetData(context: Context, db: LockScreenDatabase) {
        withContext(Dispatchers.IO) {
            val dataFiles = hashMapOf(
                "lock_screen_word_1_default.json" to WordLevel.DEFAULT.key(),
                "lock_screen_word_2_ielts_core.json" to WordLevel.IELTS_CORE.key(),
                "lock_screen_word_3_toefl_core.json" to WordLevel.TOEFL_CORE.key(),
                "lock_screen_word_4_beginner.json" to WordLevel.BEGINNER.key(),
                "lock_screen_word_5_elementary.json" to WordLevel.ELEMENTARY.key(),
                "lock_screen_word_6_advanced.json" to WordLevel.ADVANCED.key(),
                "lock_screen_word_7_ielts_all.json" to WordLevel.IELTS_ALL.key(),
                "lock_screen_word_7_toefl_all.json" to WordLevel.TOEFL_ALL.key(),
            )
            val appContext = context.applicationContext
            val assetManager = appContext.resources.assets
            dataFiles.forEach {
                // The root asset listing is read again for each entry, and files absent from the
                // APK are skipped.
                if (assetManager.list("")?.contains(it.key) == true) {
                    val inputStream = assetManager.open(it.key)
                    val list = Gson().fromJson(InputStreamReader(inputStream), LockScreenDataList::class.java)
                    inputStream.close()
                    insertWordItems(db, list, it.value)
                }
            }
        }
    }

    suspend fun saveWordTables(db: LockScreenDatabase, items: List<LockScreenDataTable>) {
        db.lockScreenDao().updateAll(items)
    }

    /**
     * Inserts every bundled entry under the one given name, whatever file it came from, and
     * returns the parsed list.
     */
    suspend fun fetchWordList(db: LockScreenDatabase, context: Context, name: String): LockScreenDataList {
        val dataList = readAssetDataLists(context)
        insertWordItems(db, dataList, name)
        return dataList
    }

    /**
     * Parses a word file from an absolute path on the IO dispatcher; a missing file or a read or
     * parse error gives an empty list.
     */
    private suspend fun readDataFile(assetPath: String): LockScreenDataList {
        return withContext(Dispatchers.IO) {
            val assetFile = File(assetPath)
            if (assetFile.exists()) {
                try {
                    // use closes the stream even when Gson throws.
                    FileInputStream(assetFile).use { inputStream ->
                        Gson().fromJson(InputStreamReader(inputStream), LockScreenDataList::class.java)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LockScreenDataList()
                }
            } else {
                LockScreenDataList()
            }
        }
    }

    suspend fun importDataFile(db: LockScreenDatabase, dictionaryName: String, assetPath: String): LockScreenDataList {
        val list = readDataFile(assetPath)
        insertWordItems(db, list, dictionaryName)
        return list
    }

    /**
     * Each entry becomes a new row under the given dictionary name, with sourceLanguage set to the
     * English language code.
     */
    suspend fun insertWordItems(db: LockScreenDatabase, items: LockScreenDataList, name: String) {
        // An empty list returns before any DAO call.
        if (items.isEmpty()) return
        val wordItems = items.map {
            LockScreenDataTable(
                dictionaryName = name,
                word = it.word,
                def = it.def,
                pos = it.pos,
                pron = it.pron,
                sourceLanguage = Locale.ENGLISH.language,
            )
        }
        db.lockScreenDao().insertAll(wordItems)
    }

    suspend fun deleteWordItems(db: LockScreenDatabase, items: List<LockScreenDataTable>) {
        db.lockScreenDao().deleteItems(items)
    }

    /**
     * Handles each state emitted by the pack's progress flow.
     */
    class PackStatusCallback(private val context: Context, private val database: LockScreenDatabase) : FlowCollector<AssetPackState> {

        override suspend fun emit(value: AssetPackState) {
            value.status().apply {
                // COMPLETED logs success and imports the pack's files; FAILED only logs, and all
                // other states are ignored.
                if (this == AssetPackStatus.COMPLETED) {
                    Analytics5.logEvent(context.applicationContext, "SE_lock_vocabulary_download_success")
                    importDownloadedFiles(context, database)
                }
                if (this == AssetPackStatus.FAILED) {
                    Analytics5.logEvent(context.applicationContext, "SE_lock_vocabulary_download_fail")
                }
            }
        }

    }
}
