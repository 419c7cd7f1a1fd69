/*
 * Subclasses the library outline provider, passing radius and shape straight through, and adds
 * named integer shape constants. The default shape of 0 matches none of them.
 */
package com.lorrovia.translate.ui.widget

class MyViewOutlineProvider(radius: Float = 0f, shape: Int = 0) :
    com.lorrovia.lib.base.utils.MyViewOutlineProvider(radius, shape) {

    companion object {
        const val LEFT = 1
        const val RIGHT = 2
        const val TOP = 3
        const val BOTTOM = 4
        const val CIRCLE = 5
        const val LEFT_TOP = 6
        const val RIGHT_TOP = 7
        const val LEFT_BOTTOM = 8
        const val RIGHT_BOTTOM = 9
        const val CIRCLE_OVAL = 10
    }
}
