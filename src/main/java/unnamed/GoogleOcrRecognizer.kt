/*
 * Uploads a bitmap for text recognition and turns the reply into an OcrResult of text blocks.
 * recognize logs an analytics event, signs a request for the recognize language, writes the bitmap
 * to a cache file and posts it as multipart form data. It then converts the first page's blocks
 * into Block objects. setTransParams must run first, and the latest result is kept for
 * getOcrResult.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.lorrovia.camera.translate.ocr.datasource.TransParams
import com.lorrovia.camera.translate.ocr.result.Block
import com.lorrovia.camera.translate.ocr.result.OcrResult
import com.lorrovia.dictionary.http.data.OcrResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.cancellation.CancellationException

class GoogleOcrRecognizer(private val context: Context): OcrTranslator2 {
    /**
     * Set only through setTransParams; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mTransParams: TransParams
    companion object {}

    override fun setTransParams(transParams: TransParams) {
        mTransParams = transParams
    }

    /**
     * Null until a recognize call completes.
     */
    private var ocrResult: OcrResult? = null
    override fun getOcrResult(): OcrResult? {
        return ocrResult
    }
    override suspend fun recognize(bitmap: Bitmap): OcrResult {
        Log.d("Recognizer", "start google ocr")
        Analytics5.logEvent(
            context = context,
            eventName = "OCR_translate_pay",
            params = mapOf("moduleType" to "module_pic", "source_language" to mTransParams.recognizeLanguage)
        )
        val signParams = SignedRequestUtils.createRequest(context, mTransParams.recognizeLanguage)
        //create File
        val pictureFile = File(context.cacheDir,"ocr_picture.png")
        val fos = FileOutputStream(pictureFile)
        val bos = BufferedOutputStream(fos)
        // Written as JPEG at quality 90 whatever the file name says; closing bos flushes it and
        // closes fos too.
        bitmap.compress(Bitmap.CompressFormat.JPEG,90,bos)
        bos.close()
        pictureFile.asRequestBody("image/*".toMediaType())
        val fileReqBody: RequestBody = pictureFile.asRequestBody("image/*".toMediaType())
        val body: MultipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("to", mTransParams.recognizeLanguage)
            .addFormDataPart("image", pictureFile.name, fileReqBody)
            .build()
        // Any failure other than cancellation is printed and becomes null, which gives an empty
        // OcrResult instead of an exception.
        val response: OcrResponse? = try {
            ServiceLocator2.apiService().recognizeImage(
                signature = signParams.signature,
                packageName = signParams.packageName,
                versionCode = signParams.versionCode,
                timeStamp = signParams.timeStamp,
                body = body
                )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being caught
            // below.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val blockList = mutableListOf<Block>()
        // Only the first page is read; a null anywhere in the chain gives no blocks.
        val blockDataList  = response?.data?.fullTextAnnotation?.pages?.get(0)?.blocks
        blockDataList?.forEach { block ->
            val boundingBox = Rect()
            // Vertices 0 and 2 are used as opposite corners, and any missing coordinate becomes 0.
            val left = block.boundingBox?.vertices?.get(0)?.x ?: 0
            val top = block.boundingBox?.vertices?.get(0)?.y ?: 0
            val right = block.boundingBox?.vertices?.get(2)?.x ?: 0
            val bottom = block.boundingBox?.vertices?.get(2)?.y ?: 0
            boundingBox.set(left, top, right, bottom)
            // Clamps the box into the image: with width 1000, a right edge of 1200 becomes 999,
            // and a left or top of 0 or less becomes 1.
            if ( boundingBox.right >= mTransParams.metaData.width)  boundingBox.right = mTransParams.metaData.width - 1
            if ( boundingBox.bottom >=  mTransParams.metaData.height)  boundingBox.bottom = mTransParams.metaData.height - 1
            if ( boundingBox.left <= 0)  boundingBox.left = 1
            if ( boundingBox.top <= 0)  boundingBox.top = 1
            // Boxes left empty by clamping are dropped; for example, left 0 becomes 1 with right
            // 0, giving width -1.
            if ( boundingBox.width() <= 0)  return@forEach
            if ( boundingBox.height() <= 0)  return@forEach
            val paragraphs = block.paragraphs
            // A block without paragraphs is skipped even when its box is valid.
            if(null == paragraphs || paragraphs.isEmpty()) return@forEach
            // Joins every symbol's text in order, with no separators between words or paragraphs.
            val text = buildString {
                for (p in paragraphs) {
                    p.words?.forEach {w ->
                        w.symbols?.forEachIndexed { _, s ->
                            append(s.text)
                        }
                    }
                }
            }

            blockList.add(Block(text, boundingBox))
        }

        val result = OcrResult(blockList)
        ocrResult = result
        return result
    }
}
