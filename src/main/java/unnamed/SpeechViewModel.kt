package unnamed

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.lorrovia.translate.ui.float_.LanguageMatcher
import kotlinx.coroutines.launch

class SpeechViewModel(application: Application) : AndroidViewModelBase(application) {
    private var speechEngine: SpeechEngine? = null
    var isDisableLongSpeech: Boolean = false

    private val firstLanguageSource = MutableLanguageData<String>()
    val firstLanguage: LiveData<String> = firstLanguageSource

    private val secondLanguageSource = MutableLanguageData<String>()
    val secondLanguage: LiveData<String> = secondLanguageSource

    private val translationSource = MutableLanguageData<TranslationResult>()
    val translation: LiveData<TranslationResult> = translationSource


    private val candidateSource = MutableLanguageData<ArrayList<*>>()
    val candidates: LiveData<ArrayList<*>> = candidateSource

    private val partialTextSource = MutableLanguageData<String?>()
    val partialText: LiveData<String?> = partialTextSource

    companion object {}

    init {
        initLanguageTags(application)
    }


    override fun onCleared() {
        super.onCleared()
        speechEngine?.release()
    }

    fun initEngine(
        context: android.content.Context,
        firstLanguageTag: String,
        secondLanguageTag: String,
        disableLongSpeech: Boolean,
    ) {
        // The old engine is released before it is replaced, so two recognizers are never held at
        // once.
        speechEngine?.let {
            it.release()
            speechEngine = null
        }
        Logger3.log("SpeechViewModel", "init stt, isDisableLongSpeech:${isDisableLongSpeech}")
        val support: Boolean =
            LanguageSupport.instance.isSupported(firstLanguageTag)
                    &&
            LanguageSupport.instance.isSupported(secondLanguageTag)
        // LongSpeechRecognizer is chosen only when both tags are supported, long speech is not
        // disabled by the property or the argument, and neither tag matches English.
        if (!support) {
            speechEngine = GoogleRecognitionHelper(context)
        } else if (isDisableLongSpeech || disableLongSpeech) {
            speechEngine = GoogleRecognitionHelper(context)
        } else if (LanguageMatcher.isSameLanguage(firstLanguageTag, "en")) {
            speechEngine = GoogleRecognitionHelper(context)
        } else if (LanguageMatcher.isSameLanguage(secondLanguageTag, "en")) {
            speechEngine = GoogleRecognitionHelper(context)
        } else {
            speechEngine = LongSpeechRecognizer(context)
        }
    }

    fun initLanguageTags(context: Context) {
        // The first tag is published before the second is read, so observers can see firstLanguage
        // update alone.
        viewModelScope.launch(g11.b()) {
            val firstTag = LanguageTagStore.getFirstLanguageTag(context)
            Logger3.write("SpeechViewModel", "initLanguageTag:first:$firstTag")
            firstLanguageSource.updateValue(firstTag)
            val secondTag = LanguageTagStore.getSecondLanguageTag(context)
            Logger3.write("SpeechViewModel", "initLanguageTag:second:$secondTag")
            secondLanguageSource.updateValue(secondTag)
        }
    }

    fun startEngine(context: Context, firstLanguageTag: String, secondLanguageTag: String, isDisableLongSpeech: Boolean = false) {
        viewModelScope.launch {
            // Long speech is always disabled here, so initEngine picks GoogleRecognitionHelper;
            // the caller's flag only reaches start.
            initEngine(context, firstLanguageTag, secondLanguageTag, disableLongSpeech = true)
            speechEngine?.start(
                context = context,
                firstLanguageTag = firstLanguageTag,
                secondLanguageTag = secondLanguageTag,
                disableLongSpeech = isDisableLongSpeech,
                doOnTranslated = {
                    translationSource.postValue(it)
                },
                doOnCandidates = {
                    candidateSource.postValue(it)
                },
                doOnPartialMsg = {
                    partialTextSource.postValue(it)
                }

            )
        }
    }

    fun stopEngine(context: Context? = null) {
        viewModelScope.launch {
            // Does nothing when no engine exists; a null context is passed through to stop.
            speechEngine?.stop(context)
        }
    }
}
