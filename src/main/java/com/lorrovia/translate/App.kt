/*
 * Sets up process-wide services at startup and exposes a few helpers that other code calls on the
 * application object. attachBaseContext stores the instance in the static context before onCreate
 * runs, so getAppContext works from then on. onCreate runs initComponents synchronously on the
 * main thread. It then starts initServices on a background thread and creates the ad manager
 * without waiting, so those services may still be starting when the first activity is created.
 * Every activity lifecycle callback is forwarded to AppSettings, and one shared timestamp is used
 * to detect quick exits from MainActivity.
 */
package com.lorrovia.translate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.lorrovia.translate.local.NotifyWorker
import com.lorrovia.translate.ui.main.MainActivity
import unnamed.AppInitializer
import unnamed.AppSettings
import unnamed.Analytics4
import unnamed.ClipboardHelper
import unnamed.ConfigManager
import unnamed.FloatingOverlayController
import unnamed.NativeAdManager
import unnamed.OverlayBroadcastHandler
import unnamed.ServiceLocator2
import unnamed.getEditTextLanguageTag
import unnamed.getTextLanguageTag

class App : Application(), LifecycleEventObserver {

    override fun onCreate() {
        super.onCreate()
        initComponents()
        // The thread is never joined, so initServices finishes at an unknown time after onCreate
        // returns and runs alongside activity creation.
        Thread { initServices() }.start()
        // mNativeAdManager is lateinit, so reading it before this assignment throws
        // UninitializedPropertyAccessException.
        mNativeAdManager = NativeAdManager()
    }

    /**
     * Receives process-wide lifecycle events after initComponents registers this object, and
     * ignores every event.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {

    }


    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Assigned here rather than in onCreate so that getAppContext is usable during the rest of
        // startup; reading context before this point throws because it is lateinit.
        context = this
    }

    /**
     * 非延迟初始化
     */
    private fun initComponents() {
        // Observes the whole process's foreground and background transitions, not a single
        // activity's.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        registerActivityCallbacks()
        ServiceLocator2.initialize(this)
        OverlayBroadcastHandler.initializeApp(this)
        FloatingOverlayController.init(this)
    }


    /**
     * 初始化核心服务/对象
     */
    private fun initServices() {
        // AppInitializer runs before the config is loaded, and both run before the notification
        // schedule and the screenshot OCR start, all on the background thread.
        AppInitializer.start(this)
        val cfg = ConfigManager.getConfig()
        cfg.load(this)

        NotifyWorker.Companion.schedule(this)

        ClipboardHelper.startScreenshotOcr(this)
    }

    /**
     * 注册Activity回调
     */
    private fun registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Shared by all activities: it holds the elapsedRealtime of the latest
            // onActivityStarted of any activity, not of MainActivity alone.
            private var lastStartedAt: Long = 0L
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?
            ) {
                AppSettings.onActivityCreated(activity, savedInstanceState)
            }

            override fun onActivityDestroyed(activity: Activity) {
                AppSettings.onActivityDestroyed(activity)
                // For example, a start at 10,000 ms and a MainActivity destroy at 14,200 ms give
                // 4,200 ≤ 5,000, so the event is logged. A destroy at 15,001 ms is not logged.
                if (activity is MainActivity && SystemClock.elapsedRealtime() - lastStartedAt <= 5 * 1000) {
                    Analytics4.logEvent(this@App, "MA_five_seconds_quit")
                }
            }

            override fun onActivityPaused(activity: Activity) {
                AppSettings.onActivityPaused(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                AppSettings.onActivityResumed(activity)
            }

            override fun onActivitySaveInstanceState(
                activity: Activity, outState: Bundle
            ) {
                AppSettings.onActivitySaveInstanceState(activity, outState)
            }

            override fun onActivityStarted(activity: Activity) {
                lastStartedAt = SystemClock.elapsedRealtime()
                AppSettings.onActivityStarted(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                AppSettings.onActivityStopped(activity)
            }
        })
    }

    lateinit var mNativeAdManager: NativeAdManager

    // Members read by other code by name or by reflection (SpeechToTextViewModel, ContextUtils).

    /** Translates one text (store, on-device model, server) and answers TransResult as JSON. Blocks. */
    fun translate(text: String, from: String?, to: String): String {
        // runBlocking holds the calling thread until the strategies finish on the IO dispatcher.
        // The strategies are passed in the order store, on-device, server.
        val bundle = kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            unnamed.TranslationRunner.translateWithStrategies(this@App, text, from, to, STRATEGY.STORE, STRATEGY.OFFLINE, STRATEGY.SERVER)
        }
        // In org.json, put with a null value removes the key, so a bundle string that is missing
        // leaves that key out of the JSON instead of writing null.
        return org.json.JSONObject()
            .put("translation", bundle.getString(unnamed.TranslatorBundles.EXTRA_TARGET_TEXT))
            .put("errorMessage", bundle.getString(unnamed.TranslatorBundles.EXTRA_ERROR_MESSAGE))
            .put("source", bundle.getString(unnamed.TranslatorBundles.EXTRA_SOURCE))
            .toString()
    }

    fun getGoogleSpeechToTextKey(): String = getString(com.lorrovia.dictionary.translate.R.string.google_speech_to_text_key)

    fun logEvent(name: String, params: HashMap<String, String>) = Analytics4.logEvent(this, name, params)

    /** The language the user types in (the target of speech translation). */
    fun readEditLanguage(): String? = getEditTextLanguageTag()

    /** The language of the texts to translate (the spoken language). */
    fun readTextLanguage(): String? = getTextLanguageTag()

    /**
     * Returns true when at least one collected record matches the exact source text and both
     * language codes.
     */
    fun isFavorite(context: Context, source: String, sourceLanguage: String, targetLanguage: String): Boolean =
        com.lorrovia.dictionary.room.HiDatabase.getDatabase(context).collectDao().countRecords(source, sourceLanguage, targetLanguage) > 0


    companion object {
        /**
         * Set in attachBaseContext; getAppContext throws if it is called before that.
         */
        lateinit var context: App

        fun getAppContext(): Context = context

    }

}
