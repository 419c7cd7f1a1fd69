/*
 * Shows a live camera preview, takes a photo, a gallery image or a caller-supplied image URL, and
 * runs OCR plus translation on it through OcrTranslateViewModel. The translated text blocks are
 * drawn over the picture, and the original text of a tapped block is returned to the caller. Data
 * flows from a capture callback or picker, through doOcrTranslate (Glide decode), to
 * translateImage, whose LiveData result drives recognitionSuccess or recognitionFailure.
 * currentStatus and mMetadata are shared between these steps. The camera is set up in initView,
 * which runs only once the CAMERA permission is held.
 */
package com.lorrovia.camera.translate.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.lorrovia.camera.translate.ocr.datasource.CompleteResult

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.util.Locale

import unnamed.ImageMetadata
import unnamed.OcrTranslateViewModel
import unnamed.ViewIds
import unnamed.Logger3
import unnamed.CameraSource
import unnamed.CameraEvents
import unnamed.PictureFormat
import unnamed.ColorIds
import unnamed.CameraFacing
import unnamed.FloatCameraBinding
import unnamed.DefaultCameraSource
import unnamed.LanguageSupport
import unnamed.ThemeColorIds
import unnamed.StringIds
import unnamed.getLanguageList

/**
 * The activity passes itself both as the click listener for its controls and as the CameraEvents
 * listener for the camera source.
 */
class FloatCameraActivity : AppCompatActivity(), View.OnClickListener, CameraEvents.Listener {
    companion object {
        const val SOURCE_LANGUAGE = "source_language"
        const val TARGET_LANGUAGE = "target_language"

        const val OPEN_IMAGE_URL = "open_image_url"

        /**
         * Only STATUS_CAMERA means the live preview is active. In either recognize state, back
         * press and the shutter button first return to the camera state instead of finishing or
         * capturing.
         */
        private const val STATUS_CAMERA: Int = 100

        private const val STATUS_RECOGNIZE_SUCCESS: Int = 400

        private const val STATUS_RECOGNIZE_FAILURE: Int = 402

        /**
         * The image URL extra is only written when non-null, so initView auto-loads an image only
         * when a caller supplies one.
         */
        fun createIntent(
            context: Context,
            sourceLanguage: String,
            targetLanguage: String,
            openImageUrl: String? = null
        ): Intent {
            val intent = Intent(context, FloatCameraActivity::class.java)
            intent.putExtra(SOURCE_LANGUAGE, sourceLanguage)
            intent.putExtra(TARGET_LANGUAGE, targetLanguage)
            openImageUrl?.apply {
                intent.putExtra(OPEN_IMAGE_URL, this)
            }
            return intent
        }
    }

    internal class TranslateViewModelFactory(private val activity: FloatCameraActivity) :
        ViewModelProvider.Factory {
        /**
         * modelClass is ignored: the factory always builds an OcrTranslateViewModel from the
         * application, and the unchecked cast holds because viewModels requests exactly that
         * class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val application = activity.application
            return OcrTranslateViewModel(application) as T
        }

    }

    private val translateViewModel by viewModels<OcrTranslateViewModel> { TranslateViewModelFactory(this) }


    private lateinit var binding: FloatCameraBinding

    private lateinit var sourceLanguage: String
    private lateinit var targetLanguage: String

    /**
     * Assigned only in initView, so it exists only after the camera permission is granted; the
     * click listeners that use it are also attached there.
     */
    internal lateinit var mCameraSource: CameraSource


    /**
     * Metadata for the image currently being processed. translateImage returns null while it is
     * unset.
     */
    private var mMetadata: ImageMetadata? = null


    /**
     * Without camera permission there is nothing to show, so denial closes the activity.
     */
    private val permissionResult =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                initView()
            } else {
                finish()
            }
        }

    // The language sheet saves its pair for types 11 (source) and 12 (target); the page takes it on return.
    private val languagePick =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // This runs whatever the result code is. firstOrNull keeps the current language when a
            // list is empty, and the source code still passes through setSourceLangCode's
            // fallback.
            getLanguageList(this, 11).firstOrNull()?.let { setSourceLangCode(it) }
            getLanguageList(this, 12).firstOrNull()?.let { translateViewModel.setTargetLanguage(it) }
        }

    /**
     * GetContent yields a null Uri when the user backs out, and then nothing changes.
     */
    private val galleryPick =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                mMetadata = null
                doOcrTranslate(uri)
            }
        }

    /**
     * Starts in the camera state; set to a recognize state only from recognitionSuccess or
     * recognitionFailure.
     */
    private var currentStatus = STATUS_CAMERA


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FloatCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // Missing extras fall back to "en" for both languages.
        sourceLanguage = intent.getStringExtra(SOURCE_LANGUAGE) ?: "en"
        targetLanguage = intent.getStringExtra(TARGET_LANGUAGE) ?: "en"

        setSourceLangCode(sourceLanguage)
        translateViewModel.setTargetLanguage(targetLanguage)

        // If the permission is already held, the camera starts now; otherwise initView runs later
        // from permissionResult.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            initView()
        } else {
            permissionResult.launch(android.Manifest.permission.CAMERA)
        }

        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (currentStatus != STATUS_CAMERA) {
                    enterCameraState()
                } else {
                    finish()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * url is whatever Glide can load: a String URL from the intent, a gallery Uri or captured JPEG
     * bytes. The decoded bitmap is shown in ivPicture, and the listener starts the translation.
     * Both callbacks return false, so Glide still performs its default handling of the target.
     */
    private fun doOcrTranslate(url: Any) {
        Glide.with(this).asBitmap().load(url).listener(object: RequestListener<Bitmap> {

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                enterCameraState()
                return false
            }

            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                binding.ivPicture.visibility = View.VISIBLE

                // With the source dot checked, the view model's source and target are passed in
                // that order; with it unchecked, they are passed swapped. An unset value becomes
                // "en".
                val isReversed = binding.sourceSelectDot.isChecked
                val sourceLanguage = (if (isReversed) {
                    translateViewModel.getSourceLanguage()
                } else {
                    translateViewModel.getTargetLanguage()
                }).value ?: "en"
                val targetLanguage = (if (isReversed) {
                    translateViewModel.getTargetLanguage()
                } else {
                    translateViewModel.getSourceLanguage()
                }).value ?: "en"
                showProgressBar()

                // Camera captures store their own metadata before this point, so it is built from
                // the bitmap only when nothing is stored yet. Gallery picks clear it first, so
                // each picked image gets its own.
                if (mMetadata == null) {
                    // A 1080×1920 decoded bitmap, for example, gets width 1080 and height 1920,
                    // back facing, JPEG and rotation 0.
                    mMetadata = ImageMetadata.Builder().setWidth(resource.width).setHeight(resource.height)
                        .setCameraFacing(CameraFacing.BACK)
                        .setFormat(PictureFormat.JPEG).setRotation(0).build()
                }
                // Each decode creates a new LiveData and observes it for the activity's lifetime.
                val data = translateImage(resource, sourceLanguage, targetLanguage)
                data?.observe(this@FloatCameraActivity) { ret: Result<CompleteResult> ->
                    if (ret.isSuccess) {
                        Logger3.info("cjslog", "ocr success")
                        recognitionSuccess(ret.getOrNull())
                    } else {
                        Logger3.error("cjslog", "ocr failed", ret.exceptionOrNull())
                        recognitionFailure(ret.exceptionOrNull())
                    }
                    // The spinner is hidden and the shutter is re-enabled on both success and
                    // failure.
                    enterResultState(ret.isSuccess)
                }
                return false
            }
        })
            .into(binding.ivPicture)
    }

    /**
     * Hides the overlay but keeps its child views until the next recognitionSuccess clears them.
     * ivPicture stays GONE if it already is; otherwise it becomes INVISIBLE.
     */
    private fun enterCameraState() {
        currentStatus = STATUS_CAMERA
        binding.icTakePicture.visibility = View.VISIBLE
        binding.icTakePicture.isEnabled = true
        binding.btnConfirm.visibility = View.INVISIBLE
        binding.overlay.visibility = View.GONE
        if (binding.ivPicture.visibility != View.GONE) {
            binding.ivPicture.visibility = View.INVISIBLE
        }

        hideProgressBar()
    }

    private fun enterResultState(success: Boolean) {
        hideProgressBar()
        binding.icTakePicture.isEnabled = true
        binding.icTakePicture.visibility = View.VISIBLE
    }

    private fun recognitionSuccess(result: CompleteResult?) {
        // A successful Result carrying no payload is treated as a failure, with a toast and no
        // overlay.
        if (result == null) {
            Toast.makeText(this, StringIds.recognition_failed, Toast.LENGTH_SHORT).show()
            currentStatus = STATUS_RECOGNIZE_FAILURE
            return
        }
        currentStatus = STATUS_RECOGNIZE_SUCCESS

        // Clearing first keeps each overlay child's index equal to its block index, which the
        // selection recolouring and the confirm button rely on.
        binding.overlay.removeAllViews()
        // Shared by every block's click listener and the confirm button, with -1 meaning nothing
        // is selected. Tapping block 2 sets 2, tapping it again resets to -1, and tapping block 3
        // instead moves the selection to 3.
        var selectedIndex = -1
        result.ocrResult?.blocks?.forEachIndexed { i, block ->
            val tran = result.transResponse?.result?.texts?.get(i)
            val text = result.ocrResult?.blocks?.get(i)?.text
            val tv = TextView(this@FloatCameraActivity)
            tv.setTextColor(ContextCompat.getColor(this, ColorIds.black))
            tv.setOnClickListener { view ->
                val position = view.tag as Int
                selectedIndex = if (selectedIndex == position) {
                    -1
                } else {
                    position
                }
                // Only the selected view takes the theme colour; all others go back to black.
                binding.overlay.children.forEachIndexed { index, view ->
                    if (view is TextView) {
                        if (index != selectedIndex) {
                            view.setTextColor(
                                ContextCompat.getColor(
                                    this@FloatCameraActivity,
                                    ColorIds.black
                                )
                            )
                        } else {
                            view.setTextColor(
                                ContextCompat.getColor(
                                    this@FloatCameraActivity,
                                    ThemeColorIds.camera_tool_bg_v4
                                )
                            )
                        }
                    }
                }
                // The confirm button replaces the shutter only while a block is selected.
                if (selectedIndex == -1) {
                    binding.icTakePicture.visibility = View.VISIBLE
                    binding.btnConfirm.visibility = View.INVISIBLE
                } else {
                    binding.icTakePicture.visibility = View.INVISIBLE
                    binding.btnConfirm.visibility = View.VISIBLE
                }
            }
            tv.text = tran
            tv.tag = i
            tv.setBackgroundColor(ContextCompat.getColor(this, ColorIds.white))
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // Each view is placed at its block's rect top-left by using the rect's top and left as
            // margins.
            layoutParams.topMargin = block.rect.top
            layoutParams.marginStart = block.rect.left
            binding.overlay.addView(tv, layoutParams)
        }

        // Returns the selected block's original OCR text, not its translation, under "select_text"
        // with RESULT_OK, and then closes.
        binding.btnConfirm.setOnClickListener {
            val text = result.ocrResult?.blocks?.get(selectedIndex)?.text
            setResult(Activity.RESULT_OK, Intent().putExtra("select_text", text))
            finish()
        }

        binding.overlay.visibility = View.VISIBLE
    }

    /**
     * Codes missing from LanguageSupport.getLanguages(4) become "en", so an unlisted "xx" is
     * stored as "en".
     */
    private fun setSourceLangCode(code: String) {
        if (LanguageSupport.getLanguages(4).contains(code)) {
            translateViewModel.setSourceLanguage(code)
        } else {
            translateViewModel.setSourceLanguage("en")
        }
    }

    private fun showProgressBar() {
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        binding.progressBar.visibility = View.GONE
    }

    private fun recognitionFailure(e: Throwable? = null) {
        currentStatus = STATUS_RECOGNIZE_FAILURE
        showTranslateError(e)
    }


    /**
     * The capture's own metadata is stored before decoding, so doOcrTranslate skips building one
     * from the bitmap. The torch is then switched off.
     */
    private fun onImageSaved(data: ByteArray, metadata: ImageMetadata) {
        mMetadata = metadata
        doOcrTranslate(data)
        mCameraSource.setTorch(false)
    }

    private fun initView() {
        currentStatus = STATUS_CAMERA
        // A fresh camera source is created on each call, and this activity serves as its events
        // listener.
        mCameraSource = DefaultCameraSource()
        mCameraSource.initialize(
            this, binding.cameraPreview,
            this
        )

        mCameraSource.start(this)

        binding.icTakePicture.setOnClickListener(this)
        binding.icGallery.setOnClickListener(this)
        binding.torchSelector.setOnClickListener(this)
        binding.ivFinish.setOnClickListener(this)


        // The source dot starts checked, which passes the languages in the view model's
        // source-then-target order.
        binding.sourceSelectDot.isChecked = true
        binding.sourceSelectDot.setOnClickListener(this)
        binding.targetSelectDot.setOnClickListener(this)
        binding.tvSourceLanguage.setOnClickListener(this)
        binding.tvTargetLanguage.setOnClickListener(this)


        // A caller-supplied image is processed straight away, while the preview is already
        // running.
        val openImageUrl = intent.getStringExtra(OPEN_IMAGE_URL)
        if (openImageUrl != null) {
            doOcrTranslate(openImageUrl)
        }

        // Labels show the language name in the device locale, so "fr" reads "French" on an English
        // device.
        translateViewModel.getSourceLanguage().observe(this) { code: String? ->
            binding.tvSourceLanguage.text = Locale.forLanguageTag(code).displayLanguage
        }
        translateViewModel.getTargetLanguage().observe(this) { code: String? ->
            binding.tvTargetLanguage.text = Locale.forLanguageTag(code).displayLanguage
        }
    }

    private fun showTranslateError(e: Throwable? = null) {
        // A toast appears only when the throwable has a message; a null throwable or message shows
        // nothing.
        e?.message?.apply {
            Toast.makeText(this@FloatCameraActivity, this, Toast.LENGTH_SHORT).show()
        }
    }

    private fun translateImage(
        bitmap: Bitmap,
        srcLangCode: String,
        dstLangCode: String
    ): LiveData<Result<CompleteResult>>? {
        // Without metadata no request is made, and doOcrTranslate then observes nothing.
        val metadata = mMetadata ?: return null
        return translateViewModel.translateImage(bitmap, metadata, srcLangCode, dstLangCode)
    }

    override fun onPicturetaked(data: ByteArray, metadata: ImageMetadata) {
        // A capture callback can arrive after the activity is destroyed; it is dropped in that
        // case.
        if (!isDestroyed) {
            onImageSaved(data, metadata)
        }
    }

    override fun onPicturetakeFail(e: Exception) {

    }

    fun cameraInitializeFail(e: Exception) {

    }

    override fun onStatusChange(status: Int) {
        // 0: torch turned on, 1: torch turned off
        if (status == 0) {
            binding.torchSelector.isChecked = true
        } else if (status == 1) {
            binding.torchSelector.isChecked = false
        }
    }

    override fun onClick(v: View) {
        if (v.id == ViewIds.tv_source_language) {
            // Opens the language sheet by action, limited to this app's package. Type 11 picks the
            // source, and languagePick reads the stored choice back.
            val intent = Intent("com.lorrovia.translate.ui.main.ACTION_LANGUAGE")
            intent.setPackage(packageName)
            intent.putExtra("EXTRA_LANGUAGE_TYPE", 11)
            languagePick.launch(intent)
        } else if (v.id == ViewIds.tv_target_language) {
            val intent = Intent("com.lorrovia.translate.ui.main.ACTION_LANGUAGE")
            intent.putExtra("EXTRA_LANGUAGE_TYPE", 12)
            intent.setPackage(packageName)
            languagePick.launch(intent)
        } else if (v.id == ViewIds.source_select_dot) {
            binding.sourceSelectDot.isChecked = true
            binding.targetSelectDot.isChecked = false
        } else if (v.id == ViewIds.target_select_dot) {
            binding.sourceSelectDot.isChecked = false
            binding.targetSelectDot.isChecked = true
        } else if (v.id == ViewIds.iv_finish) {
            finish()
        } else if (v.id == ViewIds.ic_take_picture) {
            // The shutter only captures in the camera state. Otherwise it leaves the result view
            // and returns to the preview.
            if (currentStatus == STATUS_CAMERA) {
                mCameraSource.takePicture()
            } else {
                enterCameraState()
            }
        } else if (v.id == ViewIds.ic_gallery) {
            galleryPick.launch("image/*")
        } else if (v.id == ViewIds.torch_selector) {
            // The checkbox is toggled first, and its new state is what is sent to the camera.
            binding.torchSelector.toggle()
            mCameraSource.setTorch(binding.torchSelector.isChecked)
        }
    }
}
