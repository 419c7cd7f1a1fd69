/*
 * Character span that sets underline and strikethrough on the text paint straight from its two
 * flags, turning each off when false.
 */
package unnamed

import android.text.TextPaint
import android.text.style.CharacterStyle

internal class UnderlineStrikeSpan(private val underline: Boolean, private val strikeThrough: Boolean) : CharacterStyle() {
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.isUnderlineText = underline
        textPaint.isStrikeThruText = strikeThrough
    }
}
