package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.ColorUtils

object PaletteUtils {
    /**
     * A text colour readable on the picture: dark on a light picture, white on a dark one. The
     * picture's mean colour decides; defaultColor is used when it can't be read.
     */
    fun getTextColor(bitmap: Bitmap, defaultColor: Int?): Int {
        val fallback = defaultColor ?: Color.BLACK
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) return fallback
        return try {
            val small = Bitmap.createScaledBitmap(bitmap, 16, 16, true)
            var r = 0L
            var g = 0L
            var b = 0L
            for (x in 0 until small.width) {
                for (y in 0 until small.height) {
                    val c = small.getPixel(x, y)
                    r += Color.red(c)
                    g += Color.green(c)
                    b += Color.blue(c)
                }
            }
            val n = small.width * small.height
            if (small !== bitmap) small.recycle()
            val mean = Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
            if (ColorUtils.calculateLuminance(mean) > 0.5) Color.BLACK else Color.WHITE
        } catch (e: Exception) {
            e.printStackTrace()
            fallback
        }
    }
}
