/*
 * Plain AppCompatTextView subclass with no added behaviour; the one- and two-argument constructors
 * chain to the three-argument one with a null AttributeSet and default style 0.
 */
package com.lorrovia.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class AutoTextView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context) : this(context, null) {}
}
