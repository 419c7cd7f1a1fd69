package unnamed

/**
 * Marker of the photo analyzers handed to the OCR repository.
 */
interface ImageAnalyzer
