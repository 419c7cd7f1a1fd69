package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import com.lorrovia.overlay.GlobalTranslateApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the screen-capture grant: one MediaProjection mirrored into an ImageReader, from which
 * ScreenCapturer takes screenshots until the grant is stopped.
 */
object ProjectionHelper {
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val stopRunnable = Runnable { release() }

    val isRunning: Boolean
        get() = projection != null

    /**
     * Takes the user's consent from the system capture dialog, then captures and translates.
     */
    fun startProjection(activity: Activity, resultCode: Int, data: Intent) {
        val context = activity.applicationContext
        release()
        try {
            val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val mp = manager.getMediaProjection(resultCode, data) ?: return
            // The system may end the grant at any time; the mirror is then dropped.
            mp.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    release()
                }
            }, handler)
            val width = DisplayUtils.getScreenWidth(context)
            val height = ScreenMetrics.getScreenHeight(context)
            val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            virtualDisplay = mp.createVirtualDisplay(
                "screen-translate", width, height, context.resources.displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
            )
            imageReader = reader
            projection = mp
        } catch (e: Exception) {
            e.printStackTrace()
            release()
            return
        }
        // The grant ends after the screenshot time-out set through GlobalTranslateApi.
        val minutes = GlobalTranslateApi.impl?.timeDownMinute ?: 0
        if (minutes > 0) {
            handler.postDelayed(stopRunnable, minutes * 60_000L)
        }
        start(context)
    }

    /**
     * With a grant held: takes a screenshot and translates it.
     */
    fun start(context: Context) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val bitmap = ScreenCapturer().capture(appContext) ?: return@launch
            GlobalTranslateApi.impl?.translateBitmap(appContext, bitmap)
        }
    }

    fun stop(context: Context) {
        release()
    }

    /**
     * The newest mirrored frame as a bitmap of the screen's size, or null when none came yet.
     */
    internal fun latestFrame(): Bitmap? {
        val reader = imageReader ?: return null
        val image = try {
            reader.acquireLatestImage()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return null
        return try {
            val plane = image.planes[0]
            val pixelStride = plane.pixelStride
            val rowPadding = plane.rowStride - pixelStride * image.width
            val padded = Bitmap.createBitmap(
                image.width + rowPadding / pixelStride, image.height, Bitmap.Config.ARGB_8888
            )
            padded.copyPixelsFromBuffer(plane.buffer)
            if (rowPadding == 0) padded else Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
        } finally {
            image.close()
        }
    }

    private fun release() {
        handler.removeCallbacks(stopRunnable)
        val mp = projection
        projection = null
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        try {
            mp?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
