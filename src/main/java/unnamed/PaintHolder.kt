/*
 * Keeps one anti-aliased text paint and one default paint for a context.
 */
package unnamed

import android.content.Context
import android.graphics.Paint
import android.text.TextPaint

class PaintHolder(val context: Context) {
    var textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var paint = Paint()
}
