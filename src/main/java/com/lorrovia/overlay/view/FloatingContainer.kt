/*
 * Handles every touch of the floating bubble itself, taking events away from its children and
 * telling a tap from a drag by the touch slop. A drag moves the window through
 * FloatingOverlayController, sends state codes and saves the end position. A tap goes to
 * performClick, which acts on the current FloatingStates state.
 */
package com.lorrovia.overlay.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.dictionary.service.AccessService
import com.lorrovia.overlay.R
import unnamed.FloatingOverlayController
import unnamed.FloatingStates

/**
 * Root of the floating bubble. A tap opens the floating menu (or, in the clipboard state, sends
 * the copy-state click); a drag moves the bubble window and asks the accessibility service for the
 * nodes on screen.
 */
class FloatingContainer : FrameLayout {

    /**
     * Distance in pixels a finger may move before the gesture counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Finger position on screen at ACTION_DOWN, kept with the window position below so each move
     * places the window relative to where the drag began.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    private var downX = 0
    private var downY = 0
    private var dragging = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Moves the detect view (loading icon) by the given offset from its place. */
    fun detectViewOffset(x: Int, y: Int) {
        findViewById<View>(R.id.loading_icon)?.apply {
            translationX = x.toFloat()
            translationY = y.toFloat()
        }
    }

    /**
     * Returning true takes every event from the children, so the whole bubble acts as one touch
     * target.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a window-level layout has an x and y to move; otherwise the event falls through to
        // FrameLayout.
        val params = layoutParams as? WindowManager.LayoutParams ?: return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                downX = params.x
                downY = params.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // With a slop of 16, a move of dx 10 and dy 20 starts the drag; until then the
                // bubble stays put and a release counts as a tap.
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true
                    FloatingStates.send(130)
                    AccessService.startAccessService(context)
                }
                if (dragging) {
                    // The new position is the start position plus the finger's offset, e.g. a
                    // window at x 100 and a finger moved by 35.7 gives 135, as toInt drops the
                    // fraction.
                    FloatingOverlayController.updateLayout(
                        downX + dx.toInt(), downY + dy.toInt(), params.width, params.height
                    )
                }
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    detectViewOffset(0, 0)
                    FloatingStates.send(131)
                    FloatingOverlayController.saveInitialPosition(params.x, params.y)
                    FloatingStates.send(110)
                } else {
                    // The finger never passed the slop, so the touch counts as a tap.
                    performClick()
                }
                dragging = false
            }
            // A cancelled gesture neither saves a position nor clicks.
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        if (FloatingStates.currentState() == FloatingStates.State.Clipboard) {
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("action_broadcast_copy_state_click"))
            FloatingStates.send(110)
        } else {
            FloatingOverlayController.showMenu()
            FloatingStates.send(101)
        }
        return true
    }
}
