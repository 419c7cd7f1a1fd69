/*
 * Holds the user's source and target OCR languages as LiveData, read from saved preferences at
 * construction and saved again by the setters. translateImage builds a cold flow that creates a
 * translator for the source language, recognizes text in the bitmap, and sends the recognized
 * block texts to TranslationRepository. Errors are turned into Result.failure, the work runs on
 * the background dispatcher, and the flow is exposed as LiveData. recognizeText re-translates the
 * OCR result kept by the last translator, so it needs a translateImage run to have started first.
 */
package unnamed

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.lorrovia.camera.translate.ocr.PhotoAnalyzer
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult
import com.lorrovia.camera.translate.ocr.datasource.TransParams
import com.lorrovia.camera.translate.ocr.exception.NoContentException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import java.util.Locale

class OcrTranslateViewModel(app: Application) :
    AndroidViewModelBase(app) {

    private val ocrRepository: OcrRepository
    private val sourceLanguageState = MutableLiveData("en")
    private val targetLanguageState = MutableLiveData("en")
    /**
     * Only assigned in translateImage's onStart. Before that, reading it in recognizeText throws
     * inside the flow, and the catch turns that into a failure result.
     */
    private lateinit var mTranslator: OcrTranslator2

    init {
        val analyzer = PhotoAnalyzer(getApp())
        ocrRepository = OcrRepositoryProvider.create(getApp(), analyzer)
        loadDefaultLanguages()
    }

    fun getSourceLanguage(): LiveData<String> = sourceLanguageState
    fun getTargetLanguage(): LiveData<String> = targetLanguageState

    fun translateImage(
        bitmap: Bitmap,
        metadata: ImageMetadata,
        // Both languages are read once per call, so later setter changes do not affect a flow that
        // is already running. FloatCameraActivity passes its own (possibly swapped) pair.
        src: String = sourceLanguageState.value ?: "en",
        tar: String = targetLanguageState.value ?: "en"
    ): LiveData<Result<CompleteResult>> {
        // One object passes through both stages: the OCR stage fills ocrResult, the translation
        // stage adds transResponse, and the same instance is emitted.
        val completeResult = CompleteResult()
        // Assigned in onStart, which runs before the first flow body on each collection, so it is
        // set by the time recognize is called.
        lateinit var translator: OcrTranslator2

        return flow {
            AnalyticsLogger.logEvent(
                getApp(), "OCR_translate", mapOf(
                    "moduleType" to "module_pic", "source_language" to src,
                )
            )
            completeResult.ocrResult = translator.recognize(bitmap)
            emit(completeResult)
        }.flatMapConcat { rs ->
            flow {
                val ocrResult = rs.ocrResult
                    ?: throw NoContentException(getApp().getString(R.string.no_content_identified))
                //翻译
                val inputText = mutableListOf<String>()
                // One input string per block, kept in block order.
                ocrResult.blocks.forEach { parent ->
                    inputText.add(parent.text)
                }
                if (inputText.isEmpty()) {
                    throw NoContentException(getApp().getString(R.string.no_content_identified))
                }
                val response = TranslationRepository.getInstance(getApp()).translate(src, tar, inputText)
                // A null text list fails with translate_fail. Because of this check, the next
                // check only catches an empty list, which gives no_trans_for_ocr instead.
                if (response.result?.texts == null) {
                    throw NoContentException(getApp().getString(R.string.translate_fail))
                }
                if (response.result?.texts.isNullOrEmpty()) {
                    throw NoContentException(getApp().getString(R.string.no_trans_for_ocr))
                }
                rs.transResponse = response
                emit(Result.success(rs))
            }
        }.onStart {
            // Runs again on every new collection of the flow, so each run gets a fresh translator
            // built for the src captured in this call.
            translator = OcrTranslatorFactory.create(getApp(), src)
            translator.setTransParams(TransParams(metadata, src))
            mTranslator = translator
        }.catch {
            emit(Result.failure(it))
        }.flowOn(DispatcherProvider.background()).asLiveData()

    }

    fun recognizeText(
        bitmap: Bitmap, sourceLanguage: String, targetLanguage: String
    ): LiveData<Result<CompleteResult>> {
        val completeResult = CompleteResult()

        return flow {
            // Uses the OCR result already held by the last translator and does not recognize the
            // bitmap again. A null result fails with no_trans_for_ocr.
            completeResult.ocrResult = mTranslator.getOcrResult()
                ?: throw NoContentException(getApp().getString(R.string.no_trans_for_ocr))
            emit(completeResult)
        }.flatMapConcat { rs ->
            flow {
                val ocrResult = rs.ocrResult
                val inputText = mutableListOf<String>()
                // A null result or null block list leaves inputText empty. Unlike translateImage,
                // nothing checks for this, so the empty list is still sent to translate.
                ocrResult?.blocks?.forEach { parent ->
                    inputText.add(parent.text)
                }
                val response = TranslationRepository.getInstance(getApp()).translate(sourceLanguage, targetLanguage, inputText)
                if (response.result?.texts == null) {
                    throw NoContentException(getApp().getString(R.string.translate_fail))
                }
                if (response.result?.texts.isNullOrEmpty()) {
                    throw NoContentException(getApp().getString(R.string.no_trans_for_ocr))
                }
                rs.transResponse = response
                emit(Result.success(rs))
            }
        }.catch { emit(Result.failure(it)) }.flowOn(DispatcherProvider.background())
            .asLiveData()
    }

    /**
     * A saved source such as "xx" that is not in supportedSourceLanguages falls back to "en". The
     * target is taken as saved, without that check.
     */
    private fun loadDefaultLanguages() {
        //取保存的源语言和目标语言,源语言不在支持列表中时使用en
        val default = Locale.ENGLISH
        var source = LanguagePrefs.getSourceLanguage(getApp(), default.language)
        if (!LanguageConfig.supportedSourceLanguages().contains(source)) {
            source = default.language
        }
        val target = LanguagePrefs.getTargetLanguage(getApp(), default.language)
        sourceLanguageState.value = source
        targetLanguageState.value = target
    }

    /**
     * Updates the LiveData with setValue, so it must be called on the main thread, then persists
     * the value under key_source_lang.
     */
    fun setSourceLanguage(sourceLanguage: String) {
        sourceLanguageState.value = sourceLanguage
        LanguagePrefs.save(getApp(), "key_source_lang", sourceLanguage)
    }

    fun setTargetLanguage(targetLanguage: String) {
        targetLanguageState.value = targetLanguage
        LanguagePrefs.save(getApp(), "key_target_lang", targetLanguage)
    }

    companion object

}
