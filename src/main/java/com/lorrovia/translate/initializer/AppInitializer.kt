/*
 * Jetpack App Startup initializer that keeps the application context and initializes
 * PreferenceHolder in create, after ProcessLifecycleInitializer, which dependencies names to run
 * first. It also tracks short foreground visits: onAppForeground starts an AppCountDownTimer, and
 * onAppBackground logs the MA_five_seconds_quit analytics event if that timer has not finished
 * yet.
 */
package com.lorrovia.translate.initializer

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleInitializer
import unnamed.Analytics4
import unnamed.AppCountDownTimer
import androidx.startup.Initializer
import unnamed.PreferenceHolder

@Keep
class AppInitializer : Initializer<AppInitializer> {
  private var appCountDownTimer: AppCountDownTimer? = null

  private var applicationContext: Context? = null

  private fun onAppBackground() {
    Log.i("HiTranslate", "App into background")
    appCountDownTimer?.let { appCountDownTimer ->
      if (!appCountDownTimer.isFinished) {
        Log.i("HiTranslate", "App into 进入前台不到5秒，就退出")
        applicationContext?.let { context ->
          Analytics4.logEvent(context, "MA_five_seconds_quit")
        }
      }
    }
    // Cancelling and clearing the timer means the next foreground starts a fresh one, and a second
    // background call without a foreground in between logs nothing.
    appCountDownTimer?.cancel()
    appCountDownTimer = null
  }

  private fun onAppForeground() {
    Log.i("HiTranslate", "App into foreground")
    appCountDownTimer = AppCountDownTimer(5 * 1000, 1000).apply {
      start()
    }
  }

  override fun dependencies(): MutableList<Class<out Initializer<*>>> {
    return arrayListOf(ProcessLifecycleInitializer::class.java)
  }

  override fun create(context: Context): AppInitializer {
    applicationContext = context
    PreferenceHolder.init(context)
    return this
  }
}
