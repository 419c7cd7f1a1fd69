/*
 * Span that puts one typeface on the paint for both drawing and measuring, so rendering and text
 * metrics use the same face.
 */
package unnamed

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * 自定义Span用于设置字体Typeface
 */
class TypefaceSpan2(private val typeface: Typeface) : MetricAffectingSpan() {
    
    fun applyTypeface(paint: Paint) {
        paint.typeface = typeface
    }
    
    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds)
    }
    
    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }
}
