package com.lorrovia.lib.base.vibrator

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** Vibrates once when a touch goes down on the view; the touch itself is left to the view. */
class VibrationTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) VibratorHelper().vibrate(v)
        return false
    }
}
