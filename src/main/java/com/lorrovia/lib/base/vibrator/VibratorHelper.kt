/*
 * Plays a 70 ms haptic buzz through the given view's context. On Android O and later it uses a
 * one-shot VibrationEffect; before that it uses the deprecated duration-only call. Each path runs
 * inside runSafely.
 */
package com.lorrovia.lib.base.vibrator

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View

import androidx.annotation.RequiresApi

import unnamed.runSafely

class VibratorHelper {

    fun vibrate(view: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runSafely {
                vibrateOneShot(view)
            }
        } else {
            runSafely {
                vibrateLegacy(view)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun vibrateLegacy(view: View?) {
        // This returns without vibrating when the view, its context or the vibrator service is
        // missing.
        val vibrator = view?.context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        runSafely {
            vibrator.vibrate(70L)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun vibrateOneShot(view: View?) {
        val vibrator = view?.context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // DEFAULT_AMPLITUDE leaves the vibration strength to the device.
        vibrator.vibrate(
            VibrationEffect.createOneShot(
                70L,
                VibrationEffect.DEFAULT_AMPLITUDE
            )
        )
    }

    companion object
}
