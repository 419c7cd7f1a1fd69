/*
 * Scroll view whose height is capped at a maxHeight pixel value from XML, 200 when the attribute
 * or the attributes are absent.
 */
package com.lorrovia.camera.translate.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.lorrovia.camera.translate.R

class MaxHeightScrollView : ScrollView {
    private var mMaxHeight = 200

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // The one-argument constructor skips this, so the field default of 200 applies.
        if (attrs == null) return

        val a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView)
        try {
            val maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, 200)
            setMaxHeight(maxHeight)
        } finally {
            // The TypedArray is recycled in finally so it is released even if reading fails.
            a.recycle()
        }
    }

    private fun setMaxHeight(maxHeight: Int) {
        mMaxHeight = maxHeight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is replaced by AT_MOST mMaxHeight, so short content keeps its
        // own height and taller content scrolls within the cap.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST))
    }
}
