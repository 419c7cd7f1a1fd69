/*
 * Caps a RecyclerView's measured height at maxHeight, which comes from the maxHeight styleable
 * attribute or from setMaxHeight. When the cap is positive, onMeasure replaces the parent's height
 * spec with an AT_MOST spec of that size. Otherwise measuring is left unchanged.
 */
package com.lorrovia.translate.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.dictionary.translate.R
import unnamed.runSafely

class HiRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    internal var maxHeight: Int? = null

    init {
        val arr = context.obtainStyledAttributes(attrs, R.styleable.HiRecyclerView)
        runSafely {
            // getLayoutDimension also accepts match_parent (-1) and wrap_content (-2). Here -1
            // doubles as "not set", and onMeasure ignores any value of zero or less.
            val max = arr.getLayoutDimension(R.styleable.HiRecyclerView_maxHeight, -1)
            if (max != -1) {
                maxHeight = max
            }
        }
        arr.recycle()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        if (maxHeight != null && maxHeight!! > 0) {
            val mHeightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight!!, View.MeasureSpec.AT_MOST)
            super.onMeasure(widthSpec, mHeightSpec)
        } else {
            super.onMeasure(widthSpec, heightSpec)
        }
    }

    /**
     * requestLayout applies the new cap on the next measure pass, and a value of 0 or less turns
     * the cap off.
     */
    fun setMaxHeight(it: Int) {
        this@HiRecyclerView.maxHeight = it
        this@HiRecyclerView.requestLayout()
        this@HiRecyclerView.invalidate()
    }
}
