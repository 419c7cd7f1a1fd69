/*
 * Supplies a view's outline from a radius and a type code taken from the companion constants.
 * getOutline builds a rect the size of the measured view. For the side and corner types it
 * stretches that rect past one or two edges, so the rounded corners on those edges fall outside
 * the view and only the remaining corners show rounded. CIRCLE yields an oval, and CIRCLE_OVAL
 * yields a capsule whose corner radius is half the height.
 */
package com.lorrovia.lib.base.utils

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider

open class MyViewOutlineProvider(
    private val radius: Float = 0.toFloat(),
    private val mCurrentType: Int = 0
) : ViewOutlineProvider() {


    override fun getOutline(view: View, outline: Outline) {
        //获得ContentView的可见矩形区域到rect
        val rect = Rect()
        view.getGlobalVisibleRect(rect)

        val offset = radius

        // The measured sizes feed every case below, so the outline follows the last measure pass.
        val width = view.measuredWidth
        val height = view.measuredHeight
        val rectF =
            when (mCurrentType) {
                // LEFT pushes the right edge out by twice the radius, so only the left corners
                // stay rounded inside the view; for example, width 100 and radius 8 give a right
                // edge of 116.
                LEFT -> {
                    //设置可见区域轮廓
                    Rect(
                        0,
                        0,
                        Math.ceil((width + 2 * offset).toDouble()).toInt(),
                        Math.ceil(height.toDouble()).toInt()
                    )
                }
                TOP -> {
                    //设置可见区域轮廓
                    Rect(
                        0,
                        0,
                        width,
                        Math.ceil((height + 2 * offset).toDouble()).toFloat().toInt()
                    )
                }
                // RIGHT moves the left edge to floor(-2 * radius), for example -16 for radius 8,
                // which hides the left corners beyond the view.
                RIGHT -> {
                    //设置可见区域轮廓
                    Rect(
                        Math.floor((-2 * offset).toDouble()).toInt(),
                        0,
                        width,
                        height
                    )
                }
                BOTTOM -> {
                    //设置可见区域轮廓
                    Rect(
                        0,
                        Math.floor((-2 * offset).toDouble()).toInt(),
                        width,
                        height
                    )
                }
                // The corner types extend two edges by one radius, which is just enough to push
                // the other corners' curves outside; for example, LEFT_TOP on a 100x50 view with
                // radius 8 gives 0,0,108,58, so only the top-left curve lands inside.
                LEFT_TOP -> {
                    //设置可见区域轮廓
                    Rect(
                        0,
                        0,
                        Math.ceil((width + 1 * offset).toDouble()).toInt(),
                        Math.ceil((height + 1 * offset).toDouble()).toFloat().toInt()
                    )
                }
                RIGHT_TOP -> {
                    //设置可见区域轮廓
                    Rect(
                        Math.floor((-1 * offset).toDouble()).toInt(),
                        0,
                        width,
                        Math.ceil((height + 1 * offset).toDouble()).toFloat().toInt()
                    )
                }
                LEFT_BOTTOM -> {
                    //设置可见区域轮廓
                    Rect(
                        0,
                        Math.floor((-1 * offset).toDouble()).toInt(),
                        Math.ceil((width + 1 * offset).toDouble()).toInt(),
                        height
                    )
                }
                // Both the left and top edges are floored to -radius, leaving only the
                // bottom-right corner rounded.
                RIGHT_BOTTOM -> {
                    //设置可见区域轮廓
                    Rect(
                        Math.floor(((-1 * offset).toDouble())).toInt(),
                        Math.floor(((-1 * offset).toDouble())).toInt(),
                        width,
                        height
                    )
                }
                else -> Rect(
                    0,
                    0,
                    width,
                    height
                )
            }
        // CIRCLE draws an oval filling the rect.
        if (CIRCLE == mCurrentType) {
            // CIRCLE has no case above and takes the full-view rect, so the oval is a true circle
            // only when the width equals the height; the radius is not used here.
            outline.setOval(rectF)
        } else if (CIRCLE_OVAL == mCurrentType) {
            // Half the height makes the short ends fully round; for example, height 40 gives a
            // corner radius of 20 over the full-view rect.
            outline.setRoundRect(rectF, height / 2f)
        } else {
            //设置可见区域轮廓
            outline.setRoundRect(rectF, radius)
        }
    }

    /**
     * These are the type codes for mCurrentType. Any other value, including the default 0, gives a
     * plain rounded rect over the whole view.
     */
    companion object {
        const val LEFT: Int = 1
        const val RIGHT: Int = 2
        const val TOP: Int = 3
        const val BOTTOM: Int = 4
        const val CIRCLE: Int = 5
        const val LEFT_TOP: Int = 6
        const val RIGHT_TOP: Int = 7
        const val LEFT_BOTTOM: Int = 8
        const val RIGHT_BOTTOM: Int = 9
        const val CIRCLE_OVAL: Int = 10
    }

}
