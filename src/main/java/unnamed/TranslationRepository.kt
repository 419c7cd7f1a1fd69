/*
 * Wraps MultiTextTranslator so callers get a TransResponse, shared through one lazily created
 * instance per process.
 */
package unnamed

import android.app.Application
import com.lorrovia.camera.translate.network.Result
import com.lorrovia.camera.translate.network.TransResponse
import com.lorrovia.translate.MultiTextTranslator

/**
 * Translates the OCR lines through the app server's batch translation. A failed call gives a
 * response with null texts.
 */
class TranslationRepository private constructor(private val app: Application) {

    /**
     * The texts are copied into a new ArrayList for the builder, so the caller's list is not
     * handed over.
     */
    suspend fun translate(source: String, target: String, texts: List<String>): TransResponse {
        val result = MultiTextTranslator.Builder(app)
            .setSourceLanguage(source)
            .setTargetLanguage(target)
            .setTexts(ArrayList(texts))
            .build()
            .execute()
        // The code and message are passed on whether or not the call succeeded; only the
        // translations become null on failure.
        return TransResponse(
            result.valueCode,
            result.valueMessage,
            Result(if (result.isSuccess) result.translations else null)
        )
    }

    companion object {
        @Volatile
        private var instance: TranslationRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside stops two threads from each creating one. The app passed on later calls is
         * ignored.
         */
        fun getInstance(app: Application): TranslationRepository =
            instance ?: synchronized(this) {
                instance ?: TranslationRepository(app).also { instance = it }
            }
    }
}
