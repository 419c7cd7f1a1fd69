package unnamed

import android.graphics.Bitmap
import com.lorrovia.camera.translate.ocr.datasource.TransParams
import com.lorrovia.camera.translate.ocr.result.OcrResult

/**
 * An OCR engine: recognizes the text blocks of a picture.
 */
interface OcrTranslator2 {
    /** Must be called before recognize. */
    fun setTransParams(transParams: TransParams)

    /** The last result of recognize, or null. */
    fun getOcrResult(): OcrResult?

    suspend fun recognize(bitmap: Bitmap): OcrResult
}
