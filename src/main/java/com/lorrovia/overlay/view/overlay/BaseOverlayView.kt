/*
 * FrameLayout for overlay windows that lets the host decide how Back is handled through
 * setOnBackClickListener, while all other keys keep their default dispatch.
 */
package com.lorrovia.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

class BaseOverlayView : FrameLayout {

    var setOnBackClickListener: (() -> Boolean)? = null

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        when (event?.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The listener is invoked for every Back event, down and up alike, and its result
                // is returned directly; super sees Back only when no listener is set.
                return setOnBackClickListener?.invoke() ?: super.dispatchKeyEvent(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
