/*
 * Lets a host intercept key events on a ConstraintLayout without subclassing it, and logs each
 * dispatched key code at verbose level before the listener sees it.
 */
package com.lorrovia.overlay.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/** 按键事件先交给 onKeyCustomListener 处理，未消费时再走默认分发 */
class WrapConstraintLayout : ConstraintLayout {

    var onKeyCustomListener: View.OnKeyListener? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Log.v("SkyCar", "dispatchKeyEvent:" + event?.keyCode)
        // A null event reaches the listener with key code -1, so listeners must accept that code;
        // returning true hides the event from ConstraintLayout entirely.
        if (onKeyCustomListener?.onKey(this, event?.keyCode ?: -1, event) == true) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
