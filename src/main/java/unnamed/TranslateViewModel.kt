package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.lorrovia.translate.ui.dictionary.translate.TranslateRequest
import com.lorrovia.translate.ui.dictionary.translate.TranslateResponse
import kotlinx.coroutines.Dispatchers

/**
 * Translates lines of text through the app server (the edit page's re-translate).
 */
class TranslateViewModel(app: Application) : AndroidViewModel(app) {

    /** One result for the call: the server's response, or the failure. The server detects the source. */
    fun translate(
        @Suppress("UNUSED_PARAMETER") sourceLanguage: String,
        targetLanguage: String,
        texts: List<String>
    ): LiveData<Result<TranslateResponse>> = liveData(Dispatchers.IO) {
        emit(runCatching {
            val request = SignedRequestUtils.createRequest(getApplication(), targetLanguage)
            ServiceLocator2.apiService().translate(
                request.timestamp, request.appId, request.signature, request.nonce,
                TranslateRequest(targetLanguage, texts)
            )
        })
    }
}
