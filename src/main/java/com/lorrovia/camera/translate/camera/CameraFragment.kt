/*
 * Shows a live camera preview or a still picture, has OcrTranslateViewModel run OCR and
 * translation on the still, and places each translated string at its block's position. A still is
 * either a capture delivered to onPicturetaked, which keeps the capture's ImageMetadata, or a
 * screenshot Uri from setImageFromShot, which clears that metadata. Both paths go through
 * loadPicture, whose Glide callback hands the decoded Bitmap to translate, and the observed result
 * fills the overlay in showResult. The camera source is built at most once per fragment instance.
 */
package com.lorrovia.camera.translate.camera

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lorrovia.camera.translate.R
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult
import unnamed.CameraEvents
import unnamed.CameraFacing
import unnamed.CameraSource
import unnamed.DefaultCameraSource
import unnamed.ImageMetadata
import unnamed.OcrTranslateViewModel
import unnamed.PictureFormat

/**
 * The page of CameraActivity: a live camera with a shutter, or in screenshot mode a given image.
 * The picture is read and translated, and each translation is laid over its text block.
 */
class CameraFragment : Fragment(), CameraEvents.Listener {

    /**
     * Fragment-scoped, so the language setters in onViewCreated and each translateImage call reach
     * the same instance.
     */
    private val translateViewModel by viewModels<OcrTranslateViewModel>()

    /**
     * startCamera resets this to false, after which screenShot reads null even though shot still
     * holds the Uri.
     */
    private var screenShotMode = false
    private var shot: Uri? = null

    /** The screenshot shown in screenshot mode; null on the camera. */
    val screenShot: Uri?
        get() = if (screenShotMode) shot else null

    /**
     * Null until startCamera first runs; the one source built then is reused by every later
     * shutter tap and startCamera call.
     */
    private var cameraSource: CameraSource? = null
    /**
     * Metadata of the current still; null makes translate describe the bitmap with defaults.
     */
    private var metadata: ImageMetadata? = null

    private lateinit var preview: PreviewView
    private lateinit var picture: ImageView
    private lateinit var overlay: FrameLayout
    private lateinit var progress: View
    private lateinit var shutter: View

    fun setScreenShotMode(screenShotMode: Boolean) {
        this.screenShotMode = screenShotMode
    }

    fun setImageFromShot(uri: Uri) {
        shot = uri
        // CameraActivity hands the shot over before the view exists; onViewCreated reads it then.
        if (view != null) showShot(uri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.camera_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! makes a layout without one of these ids fail here rather than later, on first use
        // of the view.
        preview = view.findViewById(R.id.camera_preview)!!
        picture = view.findViewById(R.id.iv_preview)!!
        overlay = view.findViewById(R.id.overlay)!!
        progress = view.findViewById(R.id.progress)!!
        shutter = view.findViewById(R.id.takePicture)!!

        // The languages come with the activity's intent; missing ones keep the saved pair.
        val intent = requireActivity().intent
        intent.getStringExtra("camera_source_language")?.let { translateViewModel.setSourceLanguage(it) }
        intent.getStringExtra("camera_target_language")?.let { translateViewModel.setTargetLanguage(it) }

        // On a shown picture the shutter goes back to the camera.
        shutter.setOnClickListener {
            // Otherwise the capture result arrives later through onPicturetaked or
            // onPicturetakeFail; with no camera source the tap does nothing.
            if (picture.visibility == View.VISIBLE) startCamera() else cameraSource?.takePicture()
        }

        val uri = shot
        if (screenShotMode && uri != null) showShot(uri) else startCamera()
    }

    private fun showShot(uri: Uri) {
        // A screenshot is upright and has no capture metadata of its own.
        metadata = null
        loadPicture(uri)
    }

    private fun startCamera() {
        screenShotMode = false
        picture.visibility = View.GONE
        overlay.visibility = View.GONE
        // Old translation views are dropped so they do not appear over the next picture.
        overlay.removeAllViews()
        preview.visibility = View.VISIBLE
        if (cameraSource == null) {
            cameraSource = DefaultCameraSource().also {
                it.initialize(requireActivity(), preview, this)
                it.start(viewLifecycleOwner)
            }
        }
    }

    /**
     * model is either a screenshot Uri or the captured ByteArray; Glide decodes both into a
     * Bitmap.
     */
    private fun loadPicture(model: Any) {
        picture.visibility = View.VISIBLE
        // The spinner is hidden on a load failure or when the translation result arrives, not when
        // the bitmap is ready.
        progress.visibility = View.VISIBLE
        Glide.with(this).asBitmap().load(model).listener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                progress.visibility = View.GONE
                Toast.makeText(requireContext(), R.string.recognition_failed, Toast.LENGTH_SHORT).show()
                return false
            }

            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                translate(resource)
                // False lets Glide still put the bitmap into the image view.
                return false
            }
        }).into(picture)
    }

    private fun translate(bitmap: Bitmap) {
        // Default metadata for a still with none: an upright back-camera JPEG of the bitmap's own
        // size, so a 1080 by 2400 screenshot gives width 1080, height 2400 and rotation 0.
        val meta = metadata ?: ImageMetadata.Builder().setWidth(bitmap.width).setHeight(bitmap.height)
            .setCameraFacing(CameraFacing.BACK).setFormat(PictureFormat.JPEG).setRotation(0).build()
        translateViewModel.translateImage(bitmap, meta).observe(viewLifecycleOwner) { ret ->
            progress.visibility = View.GONE
            // ret is a Result; only a success carrying a CompleteResult fills the overlay.
            val result = ret.getOrNull()
            if (result != null) {
                showResult(result)
            } else {
                // A failure without a message, or a success carrying null, falls back to the
                // generic recognition_failed text.
                val message = ret.exceptionOrNull()?.message ?: getString(R.string.recognition_failed)
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showResult(result: CompleteResult) {
        overlay.removeAllViews()
        // Blocks and translated texts are paired by index, so a block with no text at its index
        // gets an empty view; with no OCR blocks nothing is added, yet the overlay is still made
        // visible.
        result.ocrResult?.blocks?.forEachIndexed { i, block ->
            val tv = TextView(requireContext())
            tv.text = result.transResponse?.result?.texts?.getOrNull(i)
            tv.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black))
            tv.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.white))
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // The picture is shown unscaled from the top-left, so block rects serve as margins.
            params.topMargin = block.rect.top
            params.marginStart = block.rect.left
            overlay.addView(tv, params)
        }
        overlay.visibility = View.VISIBLE
    }

    override fun onPicturetaked(data: ByteArray, metadata: ImageMetadata) {
        // A capture that arrives after the view is gone is dropped.
        if (view == null) return
        // Stored before loading so translate uses the capture's metadata instead of the default.
        this.metadata = metadata
        preview.visibility = View.GONE
        loadPicture(data)
        cameraSource?.setTorch(false)
    }

    /**
     * Only a toast: the preview stays up, so another shutter tap retries.
     */
    override fun onPicturetakeFail(e: Exception) {
        if (view == null) return
        Toast.makeText(requireContext(), R.string.recognition_failed, Toast.LENGTH_SHORT).show()
    }

    override fun onStatusChange(status: Int) {
    }
}
