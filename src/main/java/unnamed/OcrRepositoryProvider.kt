/*
 * Builds an OcrRepository from the application and the given analyzer.
 */
package unnamed

import android.app.Application

object OcrRepositoryProvider {
    fun create(app: Application, analyzer: ImageAnalyzer): OcrRepository = OcrRepository(app, analyzer)
}
