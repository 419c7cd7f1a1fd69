/*
 * Holds a background color and four corner sizes, and copies them into a new RoundRectDrawable
 * each time createDrawable runs. Setters called after a drawable exists do not reach that drawable
 * through this class.
 */
package com.lorrovia.camera.translate.camera.view.filter

import android.graphics.Color
import androidx.annotation.Keep
import unnamed.FilterDrawable
import unnamed.GpuFilter
import unnamed.RoundRectDrawable

@Keep
class RoundRectFilter :  GpuFilter() {
    /**
     * Black until setBackgroundColor is called.
     */
    private var mBackgroundColor: Int = Color.rgb(0, 0, 0)
    /**
     * All four corners stay 0 until setCornersPx is called.
     */
    private var topLeftCorner = 0
    private var topRightCorner = 0
    private var bottomLeftCorner = 0
    private var bottomRightCorner = 0

    override fun createDrawable(): FilterDrawable {
        return RoundRectDrawable().apply {
            setCorners(
                    topLeftCorner,
                    topRightCorner,
                    bottomLeftCorner,
                    bottomRightCorner
            )
            setColor(mBackgroundColor)
        }
    }

    override fun getFragmentShader(): String {
        return createDefaultFragmentShader()
    }

    fun setBackgroundColor(backgroundColor: Int) {
        this.mBackgroundColor = backgroundColor
    }

    /**
     * The argument order matches the order that createDrawable passes to setCorners.
     */
    fun setCornersPx(topLeftCorner: Int,
                     topRightCorner: Int,
                     bottomLeftCorner: Int,
                     bottomRightCorner: Int) {
        this.topLeftCorner = topLeftCorner
        this.topRightCorner = topRightCorner
        this.bottomLeftCorner = bottomLeftCorner
        this.bottomRightCorner = bottomRightCorner
    }
}
