/*
 * Builds the lock-screen Room database as an androidx.startup initializer, starts background
 * seeding of word data, and listens for screen-state broadcasts that can bring up the lock screen.
 * create launches the first-run work without waiting for it, registers the receiver, builds the
 * database, starts the seeding against that database and returns it. Seeding first checks
 * default-level data, then beginner-level data, inside one try block, so an exception in either
 * step skips the rest and is only logged.
 */
package com.lorrovia.translate.lockscreen

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.room.Room
import androidx.startup.Initializer

import com.lorrovia.translate.lockscreen.room.LockScreenDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.Analytics4
import unnamed.DebugLogger
import unnamed.DispatcherProvider
import unnamed.LockScreenPrefs
import unnamed.LockScreenWordLoader
import unnamed.WordLevel

class LockscreenSetupProvider : Initializer<LockScreenDatabase> {

    companion object {
        /**
         * Each call makes its own IO scope and keeps no reference to it, so the work runs until it
         * finishes or throws.
         */
        fun launchDataSetup(context: Context, lockScreenDatabase: LockScreenDatabase) {
            val scope = CoroutineScope(DispatcherProvider.io())
            scope.launch {
                try {
                    val hasDefaultLockScreenData = hasLevelData(context, WordLevel.DEFAULT.key(), lockScreenDatabase)
                    val applicationContext = context.applicationContext
                    DebugLogger.log(
                        message = "LockscreenSetupProvider#hasDefaultLockScreenData=$hasDefaultLockScreenData  applicationContext=${applicationContext}  ${context.applicationContext is Application} "
                    )

                    // The asset import runs only when the default level has no data, so a later
                    // call on a filled database skips it.
                    if (!hasDefaultLockScreenData) {
                        LockScreenWordLoader.importAllAssetData(context, lockScreenDatabase)
                    }
                    // This check runs after the import step, so anything the import wrote is seen
                    // before deciding whether to download.
                    val hasIeltsCoreLockScreenData =
                        hasLevelData(context, WordLevel.BEGINNER.key(), lockScreenDatabase)

                    DebugLogger.log(
                        message = "LockscreenSetupProvider#hasIeltsCoreLockScreenData=$hasIeltsCoreLockScreenData"
                    )
                    if (!hasIeltsCoreLockScreenData) {
                        LockScreenWordLoader.checkAndDownloadPack(
                            context,
                            lockScreenDatabase
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                    DebugLogger.log(
                        message = "LockscreenSetupProvider#error=${e.message}"
                    )
                }
            }
        }
    }


    /**
     * An empty list means this initializer waits on no other initializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return mutableListOf()
    }

    /**
     * On first run, initLockScreenData runs concurrently with the database build and seeding;
     * nothing orders the two.
     */
    override fun create(context: Context): LockScreenDatabase {
        if (LockScreenPrefs.isFirstRun(context)) {
            CoroutineScope(DispatcherProvider.io()).launch {
                initLockScreenData(context)
            }
        }
        registerScreenReceiver(context)

        val db = buildDatabase(context)
        launchDataSetup(context, db)

        return db
    }

    /**
     * Uses the application context rather than the passed context; every call returns a new
     * database instance for the same file.
     */
    fun buildDatabase(
        context: Context,
    ): LockScreenDatabase {
        return Room.databaseBuilder(
            context.applicationContext,
            LockScreenDatabase::class.java,
            "lock_screen_data.db"
        ).build()
    }


    /**
     * Coroutines here default to the main dispatcher; the screen-off handler overrides this with
     * IO.
     */
    private val scope = MainScope()


    // Receiver lưu instance để unregister khi cần
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Logs the event, reads both conditions on IO, then shows the lock screen only
                // when both are true.
                Intent.ACTION_SCREEN_OFF -> {
                    scope.launch(DispatcherProvider.io()) {
                        if (context != null) {
                            Analytics4.logEvent(context, "key_broad_cast_screen_off")
                        }

                        // A null context makes both flags false, so nothing is shown.
                        val lockScreenShouldShowToday = (context != null && context.shouldShowToday())
                        val lockScreenEnabled =
                            (context != null && context.isLockScreenEnabled())

                        DebugLogger.logForced(
                            message = "lockScreenShouldShowToday#=$lockScreenShouldShowToday lockScreenEnabled=$lockScreenEnabled",
                            forced = true
                        )



                        if (lockScreenEnabled && lockScreenShouldShowToday) {

                            // Switches back to the main dispatcher just for the showLockScreen
                            // call.
                            withContext(DispatcherProvider.main()) {
                                context?.let {
                                    showLockScreen(it)
                                }
                            }
                        }
                    }
                }

                Intent.ACTION_USER_PRESENT -> {
                    // Nothing to do on unlock
                }

                Intent.ACTION_SCREEN_ON -> {
                    // Screen-on logging uses a fresh IO scope instead of the class's MainScope.
                    CoroutineScope(DispatcherProvider.io()).launch {
                        if (context != null) {
                            Analytics4.logEvent(context, "key_broad_cast_screen_on")
                        }
                    }
                }
            }
        }
    }


    fun registerScreenReceiver(context: Context) {
        // Unregistering first means repeated calls leave one registration; the exception thrown
        // when the receiver was never registered is ignored.
        try {
            context.unregisterReceiver(screenReceiver)
        } catch (_: Exception) {
        }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        context.registerReceiver(screenReceiver, filter)
    }
}
