package com.lorrovia.overlay.view.wheel

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * A wheel of names to pick one from; the position is the index in the list given to setData.
 */
class GTWheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NumberPicker(context, attrs) {

    init {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        wrapSelectorWheel = false
    }

    fun setData(data: List<String>) {
        // The old names go first, so a shorter list never sits beyond maxValue.
        displayedValues = null
        minValue = 0
        maxValue = maxOf(0, data.size - 1)
        displayedValues = if (data.isEmpty()) null else data.toTypedArray()
    }

    var selectedItemPosition: Int
        get() = value
        set(position) {
            value = position
        }
}
