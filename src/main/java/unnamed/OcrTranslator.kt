/*
 * Turns a screenshot into translated overlay items: the image is saved to the external cache, the
 * status-bar strip is cropped off, OCR splits it into blocks, and the block texts are
 * batch-translated and paired back with their rects. translateBitmap shows the outcome itself
 * through OverlayHelper on the main thread, while the other entry points hand it to a
 * TranslateCallbacks. Three fields are shared state: cancel() sets a flag that every stage checks
 * between steps; recognizeText caches the last OCR result for translateLastResult; saveBitmap
 * records the image path for loadLastBitmap. A saved image or cached result therefore exists only
 * after translateBitmap or recognizeText has run.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.lorrovia.camera.translate.ocr.datasource.TransParams
import com.lorrovia.camera.translate.ocr.result.Block
import com.lorrovia.camera.translate.ocr.result.OcrResult
import com.lorrovia.media.projection.ui.MultiViewItem
import com.lorrovia.translate.BatchTranslator
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking

/**
 * OCR + 翻译处理器。
 *
 * - [translateBitmap] : 截图 OCR 识别 + 翻译，结果通过 overlay 展示
 * - [translateLastResult] : 对上次 OCR 结果重新翻译（无需重新截屏）
 * - [translateMultiViewItems] : 从显示项重新提取原文翻译
 */
class OcrTranslator(context: Context) {


    /**
     * Created on first use, so no Handler is built unless a call arrives off the main thread.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private companion object

    // ------------------------------------------------------------------
    //  取消 & 缓存
    // ------------------------------------------------------------------

    private var cancelled = false
    /**
     * Written only by recognizeText, and only with a non-null result that was not cancelled;
     * translateLastResult reuses it to retranslate without running OCR again.
     */
    private var lastResult: OcrResult? = null
    /**
     * Null until saveBitmap writes a file successfully with clearPath true, so loadLastBitmap
     * returns null before any save.
     */
    private var lastImagePath: String? = null

    // ==================================================================
    //  一、translateBitmap — OCR 识别 + 翻译（主入口）
    // ==================================================================

    /** 截图 → 裁剪状态栏 → OCR 识别 → 翻译 → overlay 展示 */
    suspend fun translateBitmap(context: Context, bitmap: Bitmap): Int {
        // This suspend function may run on a worker thread, so UI calls are routed through
        // runOnMainThread.
        runOnMainThread { OverlayHelper.showProgress(context) }
        // The full screenshot is written first, so an image is saved even if cropping fails.
        saveBitmap(context, bitmap)

        val statusBar = ScreenMetrics.statusBarHeight(context)
        // For example, a 1080x2400 bitmap with a 66 px status bar is cropped to the region
        // starting at y=66 with height 2334; a null crop falls back to the full bitmap.
        val cropped = cropBitmap(bitmap, statusBar)
        val target: Bitmap
        val cropStatusBar: Boolean
        if (cropped != null) {
            target = cropped
            // Overwrites the file just saved under the same name, so the stored image matches the
            // bitmap that OCR sees.
            saveBitmap(context, cropped, "image_last.jpg")
            cropStatusBar = true
        } else {
            target = bitmap
            cropStatusBar = false
        }

        // Return codes: 1 means OCR failed and the error overlay was shown, -1 means cancelled, 0
        // means results were delivered.
        val result = recognizeText(context, target, TranslateHelper.getSourceLanguageOrEnglish())
        if (result == null) {
            runOnMainThread { OverlayHelper.showError(context) }
            return 1
        }
        if (cancelled) return -1

        val items = translateResultBlocks(context, result, "", TranslateHelper.getTargetLanguageOrEnglish())
        if (cancelled) return -1

        // deliverResult checks the flag again, because cancel() can happen between posting and
        // running.
        runOnMainThread { deliverResult(items, context, cropStatusBar) }
        return 0
    }

    /** 翻译上次保存的图片（异步回调） */
    suspend fun translateSavedImage(context: Context, callback: TranslateCallbacks?) {
        // Depends on a prior saveBitmap call; with no saved path or an undecodable file the
        // callback gets a failure.
        val bitmap = loadLastBitmap()
        if (bitmap == null) {
            callback?.onResult(false, null)
            return
        }

        val result = recognizeText(context, bitmap, TranslateHelper.getSourceLanguageOrEnglish())
        if (result == null) {
            callback?.onResult(false, null)
            return
        }
        if (cancelled) {
            callback?.onCancelled()
            return
        }

        val items = translateResultBlocks(context, result, "", TranslateHelper.getTargetLanguageOrEnglish())
        if (cancelled) {
            callback?.onCancelled()
            return
        }
        // Success is reported only for a non-empty list; a null list from a failed or mismatched
        // translation counts as failure.
        callback?.onResult(!items.isNullOrEmpty(), items)
    }

    /** 对上次 OCR 结果重新翻译（异步回调） */
    suspend fun translateLastResult(context: Context, callback: TranslateCallbacks?) {
        val result = lastResult
        if (result == null) {
            callback?.onResult(false, null)
            return
        }
        if (cancelled) {
            callback?.onCancelled()
            return
        }

        val items = translateResultBlocks(context, result, "", TranslateHelper.getTargetLanguageOrEnglish())
        if (cancelled) {
            callback?.onCancelled()
            return
        }
        callback?.onResult(!items.isNullOrEmpty(), items)
    }

    /** 从显示项重新提取原文翻译。传入 callback 返回结果。 */
    suspend fun translateItems(
        context: Context,
        items: List<MultiViewItem>?,
        callback: TranslateCallbacks?,
    ) {
        // 无输入项时直接重新翻译上次 OCR 结果
        if (items.isNullOrEmpty()) {
            // An empty or null item list falls back to retranslating the cached OCR result.
            translateLastResult(context, callback)
            return
        }
        if (cancelled) {
            callback?.onCancelled()
            return
        }

        val newItems = translateMultiViewItems(
            context,
            items,
            "",
            TranslateHelper.getTargetLanguageOrEnglish(),
        )
        if (cancelled) {
            callback?.onCancelled()
            return
        }
        callback?.onResult(!newItems.isNullOrEmpty(), newItems)
    }

    // ==================================================================
    //  翻译能力
    // ==================================================================

    /** 从 MultiViewItem 列表提取原文重新翻译 */
    suspend fun translateMultiViewItems(
        context: Context,
        items: List<MultiViewItem>?,
        sourceLanguage: String?,
        targetLanguage: String,
    ): ArrayList<MultiViewItem>? {
        // The three lists are filled in parallel, so index i refers to the same item in each.
        val originalTexts = ArrayList<String>()
        val originalRects = ArrayList<Rect>()
        val packages = ArrayList<String?>()
        if (items != null) {
            for (item in items) {
                originalRects.add(item.rect)
                originalTexts.add(item.text)
                packages.add(item.pkg)
            }
        }
        val length = originalTexts.size
        val translatedTexts = translateTexts(context, originalTexts, sourceLanguage, targetLanguage)
        if (cancelled) return null
        // A size mismatch returns null rather than pairing translations with the wrong texts or
        // rects.
        if (translatedTexts == null || length != translatedTexts.size) {
            return null
        }
        val newItems = ArrayList<MultiViewItem>()
        for (i in 0 until length) {
            // Status -1 marks a null or empty translation and 1 marks a usable one; the item is
            // kept either way.
            val status = if (TextUtils.isEmpty(translatedTexts[i])) -1 else 1
            newItems.add(
                MultiViewItem(
                    originalTexts[i],
                    translatedTexts[i],
                    status,
                    originalRects[i],
                    packages[i],
                ),
            )
        }
        return newItems
    }

    /** 仅 OCR 识别，返回完整结果 */
    fun recognizeText(context: Context, bitmap: Bitmap, language: String?): OcrResult? {
        if (cancelled) return null
        // The value "auto" is turned into an empty language string before it reaches the OCR
        // engine.
        val lang = if (language == "auto") "" else language
        val result = runOcr(context, bitmap, lang) ?: return null
        if (cancelled) return null
        // Caches the result for translateLastResult; failed or cancelled runs leave the previous
        // cache in place.
        lastResult = result
        return result
    }

    /** 裁剪 bitmap 顶部高度 */
    fun cropBitmap(bitmap: Bitmap, top: Int): Bitmap? =
        BitmapCrop.crop(
            bitmap,
            0,
            top,
            bitmap.width,
            bitmap.height - top,
            false,
        )

    // ==================================================================
    //  公开接口
    // ==================================================================

    fun loadLastBitmap(): Bitmap? {
        val path = lastImagePath ?: return null
        return BitmapFactory.decodeFile(path)
    }

    fun cancel() {
        // Only sets the flag. Work already in progress stops at its next check, and a running OCR
        // or batch call is not interrupted.
        cancelled = true
    }

    // ==================================================================
    //  内部辅助
    // ==================================================================

    /** 执行 OCR */
    private fun runOcr(context: Context, bitmap: Bitmap, language: String?): OcrResult? {
        // A new recognizer is built on every call for the requested language.
        val vc = OcrTranslatorFactory.create(context, language)
        vc.setTransParams(TransParams(ImageMetadata.Builder().setWidth(bitmap.width).setHeight(bitmap.height).build(), language ?: ""))
        // runBlocking blocks the calling thread until recognition finishes, so recognizeText stays
        // non-suspending but must not be called on the main thread.
        return runBlocking { vc.recognize(bitmap) }
    }

    /** 翻译结果 → 多条 overlay 展示 / showError */
    private fun deliverResult(
        items: ArrayList<MultiViewItem>?,
        context: Context,
        cropStatusBar: Boolean,
    ) {
        if (cancelled) return
        // A null or empty list shows the error overlay.
        if (items.isNullOrEmpty()) {
            OverlayHelper.showError(context)
        } else {
            // The result screen replaces the "translating" card.
            OverlayHelper.dismiss(context)
            ContextUtils.startMultiTranslate(context, items, cropStatusBar, false)
        }
    }

    /** 确保在主线程执行 */
    private fun runOnMainThread(runnable: Runnable) {
        // Runs inline when already on the main looper, so UI calls from the main thread take
        // effect at once.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run()
        } else {
            mainHandler.post { runnable.run() }
        }
    }

    /** 保存 bitmap 到外部缓存目录；clearPath 时同时更新最近图片路径 */
    fun saveBitmap(context: Context, bitmap: Bitmap, name: String = "image_last.jpg", clearPath: Boolean = true) {
        // With clearPath false, the recorded path is left as it was.
        if (clearPath) lastImagePath = null
        val file = File(context.applicationContext.externalCacheDir, name)
        // Any old file is removed before writing, so a failed write cannot leave a stale image
        // under this name.
        if (file.exists()) file.delete()
        if (!BitmapCrop.saveToFile(bitmap, file)) {
            // On a failed write the path stays null, so loadLastBitmap will not pick up a partial
            // file.
            file.deleteOnExit()
        } else if (clearPath) {
            lastImagePath = file.absolutePath
        }
    }

    /** Block rect 边界裁剪 */
    private fun clampRect(block: Block): Rect {
        // Only left and top are clamped to 0; right and bottom pass through. For example, (-5, -3,
        // 100, 40) becomes (0, 0, 100, 40).
        val r = block.rect
        return Rect(
            max(r.left, 0),
            max(r.top, 0),
            r.right,
            r.bottom,
        )
    }

    /** 批量翻译 — 返回与输入顺序匹配的翻译结果列表 */
    suspend fun translateTexts(
        context: Context,
        texts: List<String>,
        sourceLanguage: String?,
        targetLanguage: String,
    ): Array<String?>? {
        return try {
            // When source equals target, the source is sent empty.
            val src = if (sourceLanguage == targetLanguage) "" else sourceLanguage
            val items = ArrayList<TranslateItem>()
            for (text in texts) {
                items.add(TranslateItem(src, targetLanguage, text))
            }
            // Results are read in the same order as the inputs; callers compare the sizes before
            // pairing them by index.
            val results = BatchTranslator.translateAll(context, items)
            // 按 index 顺序取出翻译文本
            results.map { it.getTranslatedText() }.toTypedArray()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being turned into a
            // null failure.
            throw e
        } catch (e: Exception) {
            // Any other exception from the batch call becomes a null result, which callers treat as
            // failure.
            e.printStackTrace()
            null
        }
    }

    /** OCR 结果 blocks → 翻译 → MultiViewItem 列表 */
    private suspend fun translateResultBlocks(
        context: Context,
        result: OcrResult,
        sourceLanguage: String?,
        targetLanguage: String,
    ): ArrayList<MultiViewItem>? {
        val blocks = ArrayList<Block>()
        val texts = ArrayList<String>()
        // Blocks and texts are collected in parallel so index i links each translation to its
        // block's rect.
        for (block in result.blocks) {
            blocks.add(block)
            texts.add(block.text)
        }
        val length = texts.size
        val translatedArray = translateTexts(context, texts, sourceLanguage, targetLanguage)
        // Checked before the size check, so a cancelled run returns null even if the translation
        // completed.
        if (cancelled) return null
        if (translatedArray == null || length != translatedArray.size) {
            return null
        }
        val items = ArrayList<MultiViewItem>()
        for (i in 0 until length) {
            val status = if (TextUtils.isEmpty(translatedArray[i])) -1 else 1
            // Rects are clamped here, before they are stored in the item.
            val clamped = clampRect(blocks[i])
            // OCR items have no package, so null is passed where translateMultiViewItems passes
            // the source item's pkg.
            items.add(
                MultiViewItem(
                    texts[i],
                    translatedArray[i],
                    status,
                    clamped,
                    null,
                ),
            )
        }
        return items
    }
}
