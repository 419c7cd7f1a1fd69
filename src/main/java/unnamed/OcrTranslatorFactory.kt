package unnamed

import android.content.Context

/**
 * Builds the OCR engine for a recognition language: the app server's OCR upload.
 */
object OcrTranslatorFactory {
    fun create(context: Context, language: String?): OcrTranslator2 = GoogleOcrRecognizer(context)
}
