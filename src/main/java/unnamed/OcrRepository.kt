package unnamed

import android.app.Application

/**
 * Holds the analyzer that the photo OCR works with.
 */
class OcrRepository(val app: Application, val analyzer: ImageAnalyzer)
