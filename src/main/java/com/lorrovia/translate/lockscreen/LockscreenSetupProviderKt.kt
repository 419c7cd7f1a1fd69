/*
 * Keeps the lock screen's settings in one private preferences file and reads its word records from
 * a database that androidx.startup builds once and caches. Suspend functions switch to the
 * background dispatcher before touching preferences or the database, while the plain functions
 * read or write on the caller's thread. Per-day state is stored under a key built from today's
 * local date. The top-level functions at the end are thin wrappers that pass through to these
 * Context extensions.
 */
package com.lorrovia.translate.lockscreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import androidx.annotation.Keep
import androidx.core.content.edit
import androidx.startup.AppInitializer
import com.lorrovia.translate.lockscreen.room.LockScreenDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.withContext
import unnamed.DebugLogger
import unnamed.DispatcherProvider
import unnamed.LockScreenPrefs
import unnamed.LockScreenWordLoader
import unnamed.WordLevel

fun Context.lockScreenPreferences(): SharedPreferences =
    getSharedPreferences("module_lock_screen", Context.MODE_PRIVATE)

/**
 * Same file as lockScreenPreferences, so both names read and write the same keys.
 */
fun Context.preferences(): SharedPreferences = lockScreenPreferences()

/**
 * edit without commit applies the change asynchronously, so the call returns before the write
 * reaches disk.
 */
suspend fun Context.saveDictionaryName(name: String) = withContext(DispatcherProvider.background()) {
    preferences().edit { putString("key_lock_screen_dictionary_name", name) }
}

suspend fun Context.getDictionaryName(): String = withContext(DispatcherProvider.background()) {
    // The elvis fallback covers a stored null, so callers always get a name, defaulting to the
    // default word list.
    preferences().getString("key_lock_screen_dictionary_name", WordLevel.DEFAULT.dictionaryName)
        ?: WordLevel.DEFAULT.dictionaryName
}

/**
 * The key carries today's date with underscores, so the suppression lasts only until the local
 * date changes, after which shouldShowToday finds no key and returns true again.
 */
suspend fun Context.suppressShowToday() {
    val key = "key_lock_screen_should_show_${
        SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH).format(
            Date()
        )
    }"
    withContext(DispatcherProvider.background()) {
        preferences()
            .edit {
                putBoolean(key, false)
            }
    }
}


suspend fun Context.shouldShowToday(): Boolean {
    val key = "key_lock_screen_should_show_${
        SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH).format(
            Date()
        )
    }"
    return withContext(DispatcherProvider.background()) {
        // A day with no stored key counts as one to show; only suppressShowToday writes false.
        preferences().getBoolean(key, /* default shows */true)
    }
}


fun Context.isLockScreenEnabled(): Boolean {
    val defaultValue = true
    DebugLogger.log("lockScreenEnabled#defaultValue=$defaultValue", true)
    // The lock screen counts as on until setLockScreenEnabled(false) has been stored.
    val currentValue = lockScreenPreferences().getBoolean("prefer_key_lock_screen_enabled", defaultValue)
    DebugLogger.log("lockScreenEnabled#currentValue=$currentValue", true)
    return currentValue
}

fun Context.setLockScreenEnabled(enabled: Boolean) {
    lockScreenPreferences().edit {
        putBoolean("prefer_key_lock_screen_enabled", enabled)
    }
}

suspend fun Context.loadTodayRecords() = withContext(DispatcherProvider.background()) {
    // initializeComponent builds the database on the first call and returns the same cached
    // instance after that.
    val database = AppInitializer.getInstance(applicationContext)
        .initializeComponent(LockscreenSetupProvider::class.java)
    // This date uses dashes, unlike the preference keys, and must match the format the DAO
    // compares against.
    val readDateString = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
    database.lockScreenDao().countReadOnDate(readDateString)
}

suspend fun Context.loadAllRecords() = withContext(DispatcherProvider.background()) {
    val database = AppInitializer.getInstance(applicationContext)
        .initializeComponent(LockscreenSetupProvider::class.java)
    database.lockScreenDao().countRead()
}

/**
 * A database passed in is used as is, so the startup provider can call this while it is still
 * building.
 */
suspend fun Context.hasDictionaryRecords(dictionaryName: String, built: LockScreenDatabase? = null) = withContext(DispatcherProvider.background()) {
    val database = built ?: AppInitializer.getInstance(applicationContext)
        .initializeComponent(LockscreenSetupProvider::class.java)
    // Any non-empty result, even a single word, means the dictionary has records.
    LockScreenWordLoader.queryWordsByName(database, dictionaryName, 1).isNotEmpty()
}

suspend fun Context.markGuideShown() = withContext(DispatcherProvider.background()) {
    preferences().edit { putBoolean("key_lock_screen_guide_first", true) }
}

fun Context.isGuideFirst(): Boolean {
    return lockScreenPreferences().getBoolean("key_lock_screen_guide_first", false)
}


@Keep
private fun Context.isSystemApp(): Boolean {
    val packageInfo = applicationInfo
    // Tests only the FLAG_SYSTEM bit of the application flags.
    return (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
}

fun Context.launchLockScreen() {
    val intent = Intent(this, LockScreenActivity::class.java)
    // Restricting the intent to this package keeps it from resolving to another app.
    intent.setPackage(packageName)
    // A context that is not an Activity has no task of its own, so the new activity needs one.
    if (this !is Activity) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    try {
        val componentName = intent.resolveActivity(packageManager)
        println("resolve==$componentName")
        // If nothing resolves, the call does nothing and returns.
        if (componentName != null) {
            startActivity(intent)
        }
    } catch (e: Exception) {
        // Any failure to start is printed and swallowed, so callers never see it.
        e.printStackTrace()
    }
}

fun showLockScreen(context: Context) = context.launchLockScreen()

// Whether the word list of this key has words still to show. The provider's own setup passes the
// database it has just built: androidx.startup records it only once create has returned.
suspend fun hasLevelData(context: Context, key: String, database: LockScreenDatabase? = null): Boolean =
    context.hasDictionaryRecords(key, database)

// First run: the default word list is the chosen one.
suspend fun initLockScreenData(context: Context) {
    context.saveDictionaryName(WordLevel.DEFAULT.dictionaryName)
    LockScreenPrefs.markFirstRunDone(context)
}

// The chosen word list's level code (its dictionary name).
suspend fun readLevelCode(context: Context): String = context.getDictionaryName()

// The lock screen's first-page guide has been shown.
fun isSetupComplete(context: Context): Boolean = context.isGuideFirst()

/**
 * After this, isSetupComplete returns true.
 */
suspend fun applySetup(context: Context) = context.markGuideShown()

// The word lists are in use while the lock screen is on.
fun isCovered(context: Context): Boolean = context.isLockScreenEnabled()

/**
 * Passes no database, so this goes through AppInitializer and must not run inside the provider's
 * own setup.
 */
suspend fun isDictionaryReady(context: Context, key: String): Boolean = hasLevelData(context, key)

// Words learned today, and all words learned.
suspend fun getWordCount(context: Context): Int = context.loadTodayRecords()

/**
 * Counts read records over all days, unlike getWordCount's count for today only.
 */
suspend fun getLearnedWordCount(context: Context): Int = context.loadAllRecords()
