package unnamed

import android.graphics.Canvas

/**
 * A look of CaptureButton: how it draws and measures itself.
 */
interface CaptureState {
    fun draw(canvas: Canvas)

    fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int)
}
