/*
 * Lets a view be dragged downward only, by moving its translationY with the finger's screen Y
 * position. It also tracks fling velocity. Call build to create the velocity tracker and attach
 * the listener. Call destroy to recycle the tracker and detach the listener. On release it logs
 * the current translation and a capped Y velocity, then resets all per-gesture state.
 */
package com.lorrovia.translate.tool

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import unnamed.Logger3
import unnamed.TouchCallback
import kotlin.math.abs
import kotlin.math.max

class TouchHelper(touchCallback: TouchCallback?) : View.OnTouchListener {
  companion object {
    private const val ACTIVE_POINTER_ID_NONE = -1
    private const val TAG = "TouchHelper"
    private const val DEBUG = true
    private const val PIXELS_PER_SECOND = 1000
  }

  /**
   * This is the cap passed to computeCurrentVelocity. Because the units are set to 1000, it is
   * measured in pixels per second.
   */
  private val mMaxVelocity = 400f
  private var callback: TouchCallback? = null
  private var downX = 0f
  private var downY = 0f
  private var lastPointY = 0f
  /**
   * -1 means no gesture is in progress. It is set on down and reset on up or cancel.
   */
  private var mActivePointerId = ACTIVE_POINTER_ID_NONE
  private var mVelocityTracker: VelocityTracker? = null

  private fun obtainVelocityTracker() {
    // Any existing tracker is recycled first, so calling build twice does not leak the earlier
    // tracker.
    mVelocityTracker?.recycle()
    mVelocityTracker = VelocityTracker.obtain()
  }

  private fun releaseVelocityTracker() {
    if (mVelocityTracker != null) {
      mVelocityTracker?.recycle()
      mVelocityTracker = null
    }
  }

  override fun onTouch(v: View?, event: MotionEvent?): Boolean {
    if (v == null || event == null) {
      return false
    }

    //触摸速度获取
    mVelocityTracker?.addMovement(event)

    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        // Y is taken from rawY, which is in screen coordinates, so moving the view does not shift
        // the reference point. downX is in the view's own coordinates.
        mActivePointerId = event.getPointerId(0)
        downX = event.x
        downY = event.rawY
        lastPointY = downY
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
        // Velocity is capped at 400, so a 900 px/s fling reads as 400 and meets the yVelocity >=
        // mMaxVelocity test. Without a tracker the value is 0.
        mVelocityTracker?.computeCurrentVelocity(PIXELS_PER_SECOND, mMaxVelocity)
        val yVelocity = mVelocityTracker?.getYVelocity(mActivePointerId) ?: 0F
        Logger3.info(TAG, "setOnTouchListener,translationY:${v.translationY}, height:${null}, yVelocity:${yVelocity}")
        if (abs(v.translationY) > 0 || yVelocity >= mMaxVelocity) {
          // 手势结束后的回调目前未启用
        } else if (v.translationY == 0f) {
          // 手势取消后的回调目前未启用
        }

        downX = 0f
        downY = 0f
        lastPointY = 0f
        mActivePointerId = ACTIVE_POINTER_ID_NONE
        // The tracker is cleared rather than recycled, so the next gesture can reuse it.
        mVelocityTracker?.clear()
      }
      MotionEvent.ACTION_MOVE -> {
        val diffY = event.rawY - lastPointY
        lastPointY = event.rawY
        Logger3.debug(TAG, "setOnTouchListener,diffY:${diffY}, height:${null}")
        // Only downward movement is added. Going from rawY 300 to 320 adds 20, and going from 320
        // to 310 adds 0. lastPointY still becomes 310, so a later move back to 320 adds 10.
        v.translationY = v.translationY + max(diffY, 0F)
      }
    }
    // Returning true consumes ACTION_DOWN, which is what makes the later move and up events reach
    // this listener.
    return true
  }

  fun build(view: View) {
    obtainVelocityTracker()
    view.setOnTouchListener(this)
  }

  fun destroy(view: View?) {
    releaseVelocityTracker()
    view?.setOnTouchListener(null)
  }
}
