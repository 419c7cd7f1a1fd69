/*
 * Runs a camera screen that recognises text in an image and overlays its translation.
 * `CameraScreen` hosts an inflated view binding through `AndroidView` and binds a camera source to
 * the lifecycle. It loads either a gallery-picked Uri or captured JPEG bytes with Glide into the
 * preview, then hands the decoded bitmap to the view model for translation. The observed outcome
 * goes to `showOcrResult` or `showCaptureError`, and then `showRestartState`. One status state is
 * read by the click and back handlers: `setupReadyState` wires the buttons for capturing, while
 * `showOcrResult` rewires the same buttons for contrast, saving and text selection.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.drawToBitmap
import androidx.lifecycle.Observer
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult
import com.lorrovia.camera.translate.ocr.datasource.CompleteTransfer
import com.lorrovia.camera.translate.ocr.result.ContrastActivity
import com.lorrovia.dictionary.translate.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

object CameraScreenHelper {

    /**
     * Accepts the language only when it appears in the list returned by
     * `LanguageSupport.getLanguages(4)`. Any other code, for example one missing from that list,
     * falls back to "en".
     */
    fun applyLanguage(viewModel: OcrTranslateViewModel, language: String) {
        val isSupported = LanguageSupport.getLanguages(4).contains(language)
        if (isSupported) {
            viewModel.setSourceLanguage(language)
        } else {
            viewModel.setSourceLanguage("en")
        }
    }

    /**
     * Puts the screen back into capture mode by setting status 100, showing an enabled capture
     * button and hiding the selection button and overlay. It also re-registers the torch, capture
     * and gallery listeners, replacing the ones `showOcrResult` installed. It is called from the
     * view factory, from back presses, after a failed image load and from the capture button when
     * the status is not 100.
     */
    fun setupReadyState(
        binding: FloatCameraBinding,
        status: MutableState<Any?>,
        cameraSource: CameraSource,
        galleryPick: ActivityResultLauncher<String>
    ) {
        status.setStatusValue(100)
        binding.takePictureButton.visibility = View.VISIBLE
        binding.takePictureButton.isEnabled = true
        binding.selectTextButton.visibility = View.INVISIBLE
        binding.overlay.visibility = View.GONE
        binding.takePictureButton.setImageResource(R.drawable.ic_take_picture)
        // A preview that is already GONE stays GONE. Only a shown preview is switched to
        // INVISIBLE, which hides it but keeps its layout space.
        if (binding.ivPreview.visibility != View.GONE) {
            binding.ivPreview.visibility = View.INVISIBLE
        }
        // Restores the torch icon and listener, because `showOcrResult` turns this button into the
        // contrast-page button.
        binding.torchButton.setImageResource(R.drawable.selector_torch)
        binding.torchButton.setOnClickListener { onTorchClick(binding, cameraSource, it) }
        binding.progress.visibility = View.GONE
        // Restores the gallery icon, because `showOcrResult` swaps it for the save icon.
        binding.galleryButton.setImageResource(R.drawable.ic_gallery_picker2)
        binding.takePictureButton.setOnClickListener { onCaptureClick(cameraSource, status, binding, galleryPick, it) }
        binding.galleryButton.setOnClickListener { onGalleryClick(galleryPick, it) }
    }

    /**
     * Toggles first and then reads `isChecked`, so the torch follows the button's new checked
     * state.
     */
    private fun onTorchClick(binding: FloatCameraBinding, cameraSource: CameraSource, @Suppress("UNUSED_PARAMETER") v: View) {
        binding.torchButton.toggle()
        cameraSource.setTorch(binding.torchButton.isChecked)
    }

    private fun onCaptureClick(
        cameraSource: CameraSource,
        status: MutableState<Any?>,
        binding: FloatCameraBinding,
        galleryPick: ActivityResultLauncher<String>,
        @Suppress("UNUSED_PARAMETER") v: View
    ) {
        // In status 100 a tap takes a picture, and the bytes arrive later through the capture
        // listener's `onPicturetaked`. In 400 or 402 the button acts as the restart button and
        // only returns the screen to capture mode.
        if (status.getStatusValue() == 100) {
            cameraSource.takePicture()
        } else {
            setupReadyState(binding, status, cameraSource, galleryPick)
        }
    }

    private fun onGalleryClick(galleryPick: ActivityResultLauncher<String>, @Suppress("UNUSED_PARAMETER") v: View) {
        // The MIME filter limits `GetContent` to images. The chosen Uri comes back in the
        // `galleryPick` callback inside `CameraScreen`.
        galleryPick.launch("image/*")
    }

    /**
     * Hides the spinner and shows an enabled capture button with the restart icon. Because the
     * status is then 400 or 402, the next tap goes through the restart branch of `onCaptureClick`.
     */
    fun showRestartState(binding: FloatCameraBinding, success: Boolean) {
        binding.progress.visibility = View.GONE
        binding.takePictureButton.isEnabled = true
        binding.takePictureButton.visibility = View.VISIBLE
        binding.takePictureButton.setImageResource(R.drawable.ic_take_picture_restart)
    }

    // Status codes: 100 ready to capture, 400 showing a result, 402 recognition failed
    private fun MutableState<Any?>.getStatusValue(): Int = value as Int
    /**
     * All of these accessors cast the value of a plain `MutableState<Any?>`. Each must be used on
     * the state that really holds that type (status holds an Int, uriState a Uri?, bytesState a
     * ByteArray?), or the cast throws.
     */
    private var MutableState<Any?>.imageBytes: ByteArray?
        get() = value as ByteArray?
        set(v) { value = v }
    private fun MutableState<Any?>.setStatusValue(v: Int) { value = v }
    private val MutableState<Any?>.imageUri: Uri?
        get() = value as Uri?
    private fun MutableState<Any?>.setImageUri(v: Uri?) { value = v }

    /**
     * Marks recognition as failed with status 402. A snackbar is shown only when the error carries
     * a message; it is launched in the scope because `showSnackbar` suspends.
     */
    fun showCaptureError(
        scope: CoroutineScope,
        status: MutableState<Any?>,
        snackbarHostState: SnackbarHostState,
        error: Throwable?
    ) {
        status.setStatusValue(402)
        scope.launch {
            error?.message?.let { snackbarHostState.showSnackbar(it) }
        }
    }

    /**
     * A null result shows the failure snackbar, sets 402 and leaves the overlay untouched.
     * Otherwise the status becomes 400 and the overlay is rebuilt with one label per OCR block.
     * Each label shows the translated text with the same index and is placed at the block's
     * top-left corner. The torch, gallery and selection buttons are then rewired for this result.
     */
    fun showOcrResult(
        scope: CoroutineScope,
        binding: FloatCameraBinding,
        snackbarHostState: SnackbarHostState,
        context: Context,
        status: MutableState<Any?>,
        onTextSelected: (String) -> Unit,
        result: CompleteResult?
    ) {
        if (result == null) {
            scope.launch {
                snackbarHostState.showSnackbar(context.getString(R.string.recognition_failed))
            }
            status.setStatusValue(402)
            return
        }
        status.setStatusValue(400)
        binding.overlay.removeAllViews()
        binding.galleryButton.setImageResource(R.drawable.ic_save_img)
        // Holds the shared selection between every label's toggle listener and the selection
        // button's listener, with -1 meaning nothing is selected. A new holder per result means an
        // earlier selection does not carry over.
        val idx = Ref.IntRef()
        idx.element = -1
        // The translated text is looked up by the block index i, so block i shows the i-th
        // translated text.
        result.ocrResult?.blocks?.forEachIndexed { i, block ->
            val name = result.transResponse?.result?.texts?.get(i)
            val text = result.ocrResult?.blocks?.get(i)?.text
            val tv = TextView(context)
            tv.setTextColor(ContextCompat.getColor(context, R.color.black))
            tv.setOnClickListener { onBlockToggle(idx, binding, context, it) }
            tv.text = name
            // The index stored in the tag is read back by `onBlockToggle` to learn which block was
            // tapped.
            tv.tag = i
            tv.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The block rectangle's corner becomes the label's margins. For example, a rect with
            // left 40 and top 120 places the label 40 px from the start and 120 px from the top of
            // the overlay.
            params.topMargin = block.rect.top
            params.marginStart = block.rect.left
            binding.overlay.addView(tv, params)
        }
        binding.torchButton.setImageResource(R.drawable.ic_contrast)
        // In result mode the torch button opens the contrast page for this result instead of
        // switching the torch.
        binding.torchButton.setOnClickListener { openContrastPage(result, context, it) }
        binding.galleryButton.setOnClickListener { onSaveClick(binding, scope, context, snackbarHostState, it) }
        binding.selectTextButton.setOnClickListener { onBlockTextClick(result, idx, onTextSelected, it) }
        binding.overlay.visibility = View.VISIBLE
    }

    /**
     * Passes the selected block's original OCR text, not its translation, to `onTextSelected`. The
     * selection button is visible only while `idx` is not -1, as set in `onBlockToggle`.
     */
    private fun onBlockTextClick(
        result: CompleteResult,
        idx: Ref.IntRef,
        onTextSelected: (String) -> Unit,
        @Suppress("UNUSED_PARAMETER") v: View
    ) {
        val text = result.ocrResult?.blocks?.get(idx.element)?.text
        text?.let { onTextSelected(it) }
    }

    /**
     * Tapping the selected label again clears the selection; tapping another label selects it
     * instead. The child index matches each label's tag because the overlay is cleared before the
     * labels are added in block order. For example, tapping label 2 highlights it and shows the
     * selection button, and tapping it again turns every label black and brings the capture button
     * back.
     */
    private fun onBlockToggle(
        idx: Ref.IntRef,
        binding: FloatCameraBinding,
        context: Context,
        v: View
    ) {
        val newIdx = v.tag as Int
        if (idx.element == newIdx) {
            idx.element = -1
        } else {
            idx.element = newIdx
        }
        binding.overlay.children.forEachIndexed { index, view ->
            if (view is TextView) {
                if (index != idx.element) {
                    view.setTextColor(ContextCompat.getColor(context, R.color.black))
                } else {
                    view.setTextColor(ContextCompat.getColor(context, R.color.camera_tool_bg_v4))
                }
            }
        }
        // Only one of the capture and selection buttons is visible at a time, and which one
        // depends on whether a block is selected.
        if (idx.element == -1) {
            binding.takePictureButton.visibility = View.VISIBLE
            binding.selectTextButton.visibility = View.INVISIBLE
        } else {
            binding.takePictureButton.visibility = View.INVISIBLE
            binding.selectTextButton.visibility = View.VISIBLE
        }
    }

    /**
     * Wraps the result in `CompleteTransfer` and puts it into the extras as a binder under
     * "complete_result", because `putBinder` takes an `IBinder` object. `ContrastActivity` is then
     * started from the given context.
     */
    fun openContrastPage(
        result: CompleteResult,
        context: Context,
        @Suppress("UNUSED_PARAMETER") v: View
    ) {
        val data = Bundle()
        val transfer = CompleteTransfer(result)
        data.putBinder("complete_result", transfer)
        val intent = Intent(context, ContrastActivity::class.java)
        intent.putExtras(data)
        context.startActivity(intent)
    }

    private fun onSaveClick(
        binding: FloatCameraBinding,
        scope: CoroutineScope,
        context: Context,
        snackbarHostState: SnackbarHostState,
        @Suppress("UNUSED_PARAMETER") v: View
    ) {
        // Posting defers the capture until the overlay's message queue runs, after the click has
        // been handled.
        binding.overlay.post {
            captureAndSave(binding, scope, context, snackbarHostState)
        }
    }

    /**
     * Renders the preview to a bitmap and draws the overlay's bitmap onto it at (0, 0), so the
     * translated labels are baked into the saved image. Both views share the same top-left origin
     * for this to line up. `drawToBitmap` requires the views to be laid out.
     */
    private fun captureAndSave(
        binding: FloatCameraBinding,
        scope: CoroutineScope,
        context: Context,
        snackbarHostState: SnackbarHostState
    ) {
        val imageIv = binding.ivPreview
        val translateOv = binding.overlay
        val saveBitmap: Bitmap = imageIv.drawToBitmap()
        val overlayBitmap: Bitmap = translateOv.drawToBitmap()
        val canvas = Canvas(saveBitmap)
        canvas.drawBitmap(overlayBitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        Logger3.debug("devlog", "bitmap:$saveBitmap")
        // The file write runs on the IO dispatcher, and control switches back to Main to show the
        // confirmation snackbar. The name is "HG-" plus the current epoch milliseconds with a
        // ".jpeg" suffix.
        scope.launch(Dispatchers.IO) {
            ImageSaver.saveBitmap(context, saveBitmap, "HG-${System.currentTimeMillis()}" + ".jpeg")
            withContext(Dispatchers.Main) {
                snackbarHostState.showSnackbar(context.getString(R.string.save_toast_string))
            }
        }
    }

    /**
     * Composes the whole screen. The camera, binding and the three state holders are remembered so
     * they survive recomposition, and effects react to changes in language, image Uri and captured
     * bytes.
     */
    @Composable
    fun CameraScreen(
        modifier: Modifier = Modifier,
        exitCameraMode: () -> Unit,
        sourceLanguage: String?,
        targetLanguage: String?,
        snackbarHostState: SnackbarHostState,
        onTextSelected: (String) -> Unit,
        imageUri: Uri? = null,
        viewModel: OcrTranslateViewModel = viewModel()
    ) {
        val owner = LocalLifecycleOwner.current
        // `DisposableEffect` is keyed on this remembered source, so it binds the camera once and
        // releases it when the screen leaves composition.
        val cameraSource = remember { LifecycleCameraSource() }
        // Reruns whenever either language changes. A null language leaves the current setting as
        // it is.
        LaunchedEffect(sourceLanguage, targetLanguage) {
            sourceLanguage?.let { applyLanguage(viewModel, it) }
            targetLanguage?.let { viewModel.setTargetLanguage(it) }
        }
        // Status starts at 100 (ready). `uriState` is seeded with `imageUri`, so a Uri passed in
        // is loaded right away by the loading effect.
        val status = remember { mutableStateOf<Any?>(100) }
        val uriState = remember { mutableStateOf<Any?>(imageUri) }
        val galleryPick = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
        ) { uri ->
            uriState.setImageUri(uri)
        }
        val context = LocalContext.current
        // Inflated once and remembered, because every listener, the overlay and the `AndroidView`
        // factory work on this one instance.
        val binding = remember { FloatCameraBinding.inflate(LayoutInflater.from(context)) }
        DisposableEffect(cameraSource) {
            cameraSource.bind(context, binding.cameraPreview, owner)
            onDispose { cameraSource.release() }
        }
        val scope = rememberCoroutineScope()
        // Holds the JPEG bytes from the last camera capture.
        val bytesState = remember { mutableStateOf<Any?>(null) }
        // Reruns when the Uri or the bytes change. A non-null Uri takes precedence over bytes, so
        // picking from the gallery loads the Uri even if older captured bytes are still held.
        LaunchedEffect(uriState.imageUri, bytesState.imageBytes) {
            val loadData = uriState.imageUri ?: bytesState.imageBytes
            loadData?.let {
                Glide.with(context)
                    .asBitmap()
                    .load(it)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A failed load shows a snackbar and resets the screen to capture
                            // mode. Returning false lets Glide carry on with its default failure
                            // handling of the target.
                            scope.launch {
                                snackbarHostState.showSnackbar(context.getString(R.string.load_image_fail))
                            }
                            setupReadyState(binding, status, cameraSource, galleryPick)
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Shows the preview and the spinner while translation runs. The
                            // metadata describes the decoded bitmap with fixed values: back
                            // camera, JPEG and rotation 0.
                            binding.ivPreview.visibility = View.VISIBLE
                            binding.progress.visibility = View.VISIBLE
                            val metadata = ImageMetadata.Builder()
                                .setWidth(resource.width)
                                .setHeight(resource.height)
                                .setCameraFacing(CameraFacing.BACK)
                                .setFormat(PictureFormat.JPEG)
                                .setRotation(0)
                                .build()
                            // Observed with the screen's lifecycle owner. Success goes to
                            // `showOcrResult` and failure to `showCaptureError`, and in both cases
                            // `showRestartState` then restores the button. Each load registers a
                            // new observer.
                            viewModel.translateImage(resource, metadata).observe(owner,
                                object : Observer<Result<CompleteResult>> {
                                    override fun onChanged(value: Result<CompleteResult>) {
                                        if (value.isSuccess) {
                                            Logger3.debug("devlog", "ocr success")
                                            showOcrResult(scope, binding, snackbarHostState, context, status, onTextSelected, value.getOrNull())
                                        } else {
                                            Logger3.error("devlog", "ocr failed", value.exceptionOrNull())
                                            showCaptureError(scope, status, snackbarHostState, value.exceptionOrNull())
                                        }
                                        showRestartState(binding, value.isSuccess)
                                    }
                                }
                            )
                            // Returning false lets Glide still place the bitmap into `ivPreview`.
                            return false
                        }
                    })
                    .into(binding.ivPreview)
            }
        }
        BackHandler {
            // While a result or failure is showing, back returns to capture mode; only in the
            // ready state does it leave camera mode.
            if (status.getStatusValue() != 100) {
                setupReadyState(binding, status, cameraSource, galleryPick)
            } else {
                exitCameraMode.invoke()
            }
        }
        AndroidView(
            modifier = modifier,
            factory = {
                binding.closeButton.setOnClickListener {
                    exitCameraMode()
                }
                setupReadyState(binding, status, cameraSource, galleryPick)
                cameraSource.setCaptureListener(object : CameraCaptureListener {
                    override fun onPicturetaked(data: ByteArray, metadata: ImageMetadata) {
                        // The Uri is cleared before the bytes are stored, so the loading effect's
                        // Uri-first choice falls through to the new capture.
                        uriState.setImageUri(null)
                        bytesState.imageBytes = data
                    }

                    override fun onPicturetakeFail(exception: Exception) {
                        scope.launch {
                            snackbarHostState.showSnackbar(exception.message ?: "Unknown error")
                        }
                    }

                    override fun onStatusChange(code: Int) {
                        // Code 0 marks the torch button checked and code 1 unchecks it; any other
                        // code is ignored.
                        when (code) {
                            0 -> binding.torchButton.isChecked = true
                            1 -> binding.torchButton.isChecked = false
                        }
                    }
                })
                binding.root
            },
            update = EmptyLayoutListener
        )
    }
}
