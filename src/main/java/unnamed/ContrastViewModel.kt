package unnamed

import androidx.lifecycle.ViewModel
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the OCR and translation result shown by the compare page.
 */
class ContrastViewModel : ViewModel() {
    private val result = MutableStateFlow<CompleteResult?>(null)

    fun loadResult(completeResult: CompleteResult) {
        result.value = completeResult
    }

    fun resultState(): StateFlow<CompleteResult?> = result
}
