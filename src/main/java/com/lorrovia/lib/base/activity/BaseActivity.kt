package com.lorrovia.lib.base.activity

import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

/**
 * Base of the app's view-based activities: lays the window out against the system bars and picks
 * dark or light status bar icons.
 */
open class BaseActivity : AppCompatActivity() {

    private val doubleClick = DoubleClick()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // false lets the content draw behind the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, isFitSystemWindow())
        // A light window wants dark status bar icons.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = isLight()
    }

    open fun isFitSystemWindow(): Boolean = true

    open fun isLight(): Boolean = true

    fun tag(): String = javaClass.simpleName

    /**
     * Guards a click action against a quick second tap.
     */
    fun doubleClick(): DoubleClick = doubleClick

    class DoubleClick {
        private var lastClickAt = 0L

        /**
         * Runs the action unless the previous one ran less than 500 ms ago.
         */
        fun perform(action: () -> Unit) {
            val now = SystemClock.elapsedRealtime()
            if (lastClickAt != 0L && now - lastClickAt < 500) {
                return
            }
            lastClickAt = now
            action()
        }
    }
}
