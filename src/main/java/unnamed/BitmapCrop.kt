package unnamed

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Bitmap helpers for screenshots: cut a region, blur a region into a background, save as JPEG.
 */
object BitmapCrop {

    /**
     * Cuts the region (x, y, width, height), limited to the bitmap's bounds. Returns null when
     * nothing of the region lies inside the bitmap. recycleSource recycles bm afterwards.
     */
    fun crop(bm: Bitmap, x: Int, y: Int, width: Int, height: Int, recycleSource: Boolean): Bitmap? {
        val left = x.coerceIn(0, bm.width)
        val top = y.coerceIn(0, bm.height)
        val w = minOf(x.toLong() + width, bm.width.toLong()).toInt() - left
        val h = minOf(y.toLong() + height, bm.height.toLong()).toInt() - top
        if (w <= 0 || h <= 0) return null
        val result = try {
            Bitmap.createBitmap(bm, left, top, w, h)
        } catch (e: Exception) {
            Logger3.error("BitmapCrop", "crop failed", e)
            null
        }
        if (recycleSource && result != null && result != bm) bm.recycle()
        return result
    }

    /**
     * A blurred copy of bm (scaled down and back up), used as the background behind a translated
     * text. Returns null for a null bitmap. recycleSource recycles bm afterwards.
     */
    fun filter(context: Context, bm: Bitmap?, recycleSource: Boolean): Bitmap? {
        if (bm == null || bm.width <= 0 || bm.height <= 0) return null
        val small = Bitmap.createScaledBitmap(bm, maxOf(1, bm.width / 8), maxOf(1, bm.height / 8), true)
        val result = Bitmap.createScaledBitmap(small, bm.width, bm.height, true)
        if (small != result) small.recycle()
        if (recycleSource && result != bm) bm.recycle()
        return result
    }

    /** Writes bitmap to file as JPEG; false when writing fails. */
    fun saveToFile(bitmap: Bitmap, file: File): Boolean = try {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    } catch (e: Exception) {
        Logger3.error("BitmapCrop", "save failed", e)
        false
    }
}
