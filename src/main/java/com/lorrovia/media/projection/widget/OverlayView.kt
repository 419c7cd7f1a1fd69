/*
 * Hosts overlay content in a FrameLayout and sends the Back key to an optional lambda. The
 * lambda's Boolean result becomes the result of key dispatch, so a caller can consume Back or let
 * normal dispatch run.
 */
package com.lorrovia.media.projection.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

class OverlayView : FrameLayout {

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	constructor(
		context: Context,
		attrs: AttributeSet?,
		defStyleAttr: Int,
		defStyleRes: Int
	) : super(context, attrs, defStyleAttr, defStyleRes)

	/**
	 * 回退事件的处理接口
	 *
	 * 这个回调返回参数如何处理，按键事件就会如何处理
	 */
	public var setOnBackClickListener: (() -> Boolean)? = null

	override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
		if (null != event) {
			when (event.keyCode) {
				KeyEvent.KEYCODE_BACK -> {
					// Runs for every Back key event, both down and up; with no lambda set, normal
					// dispatch handles it.
					return setOnBackClickListener?.invoke() ?: super.dispatchKeyEvent(event)
				}
			}
		}
		return super.dispatchKeyEvent(event)
	}
}
