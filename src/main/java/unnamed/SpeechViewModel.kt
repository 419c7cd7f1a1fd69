/*
 * Keeps one speech engine and exposes its output to the UI as LiveData and a StateFlow.
 * Construction loads the two saved language tags on the IO dispatcher into firstLanguage and
 * secondLanguage. Each start goes through startEngine, which rebuilds the engine with initEngine
 * and then starts it with callbacks that post translations, candidate lists and partial text, also
 * copying candidate lists into results. Stop, cancel and onCleared act on whatever engine is
 * current and do nothing when there is none.
 */
package unnamed

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorrovia.translate.ui.float_.LanguageMatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SpeechViewModel(application: Application) : AndroidViewModelBase(application) {
    /**
     * Replaced on every initEngine call, which releases the previous engine first, so this field
     * never holds an engine that has been swapped out unreleased.
     */
    private var speechEngine: SpeechEngine? = null
    /**
     * Read by initEngine and ORed with its parameter; when either is true LongSpeechRecognizer is
     * never chosen.
     */
    var isDisableLongSpeech: Boolean = false

    private val firstLanguageSource = MutableLiveData<String>()
    val firstLanguage: LiveData<String> = firstLanguageSource

    private val secondLanguageSource = MutableLiveData<String>()
    val secondLanguage: LiveData<String> = secondLanguageSource

    private val translationSource = MutableLiveData<TranslationResult>()
    val translation: LiveData<TranslationResult> = translationSource


    /**
     * Receives each candidate list; startEngine also copies the same list into resultsSource.
     */
    private val candidateSource = MutableLiveData<ArrayList<*>>()
    val candidates: LiveData<ArrayList<*>> = candidateSource

    private val partialTextSource = MutableLiveData<String?>()
    val partialText: LiveData<String?> = partialTextSource

    // The session's recognized texts, for the chat; null until a session delivers them.
    private val resultsSource = MutableStateFlow<List<Pair<*, String>>?>(null)
    val results: StateFlow<List<Pair<*, String>>?> = resultsSource

    companion object {}

    init {
        initLanguageTags(application)
    }


    override fun onCleared() {
        super.onCleared()
        speechEngine?.release()
    }

    /**
     * Falls through the checks in order: LongSpeechRecognizer only when both tags are among the
     * saved languages, neither disable flag is set and neither tag matches "en"; every other case
     * gets GoogleRecognitionHelper. For example "fr" and "de", both saved, with flags false give
     * LongSpeechRecognizer, while "fr" and "en" give GoogleRecognitionHelper.
     */
    fun initEngine(
        context: android.content.Context,
        firstLanguageTag: String,
        secondLanguageTag: String,
        disableLongSpeech: Boolean,
    ) {
        speechEngine?.let {
            it.release()
            speechEngine = null
        }
        Logger3.log("SpeechViewModel", "init stt, isDisableLongSpeech:${isDisableLongSpeech}")
        // The saved list is read once per tag with an empty default, so when nothing is saved
        // support is false and the Google helper is used.
        val support: Boolean =
            SpeechLanguageStore.getSavedLanguages(context, emptyList<String>()).contains(firstLanguageTag)
                    &&
            SpeechLanguageStore.getSavedLanguages(context, emptyList<String>()).contains(secondLanguageTag)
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
        // Runs off the main thread; the first tag is read and published before the second, so
        // observers can briefly see the first tag without the second.
        viewModelScope.launch(DispatcherProvider.io()) {
            val firstTag = LanguageTagStore.getFirstLanguageTag(context)
            Logger3.write("SpeechViewModel", "initLanguageTag:first:$firstTag")
            firstLanguageSource.setValueSafely(firstTag)
            val secondTag = LanguageTagStore.getSecondLanguageTag(context)
            Logger3.write("SpeechViewModel", "initLanguageTag:second:$secondTag")
            secondLanguageSource.setValueSafely(secondTag)
        }
    }

    fun startEngine(context: Context, firstLanguageTag: String, secondLanguageTag: String, isDisableLongSpeech: Boolean = false) {
        // The engine is rebuilt inside the coroutine, so a start never reuses the previous
        // session's engine; the callbacks use postValue, which may be called from any thread, and
        // results receives a fresh ArrayList copy of each candidate list.
        viewModelScope.launch {
            // The caller's flag decides whether initEngine may pick LongSpeechRecognizer.
            initEngine(context, firstLanguageTag, secondLanguageTag, isDisableLongSpeech)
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
                    resultsSource.value = ArrayList(it)
                },
                doOnPartialMsg = {
                    partialTextSource.postValue(it)
                }

            )
        }
    }

    fun stopEngine(context: Context? = null) {
        viewModelScope.launch {
            // Does nothing when no engine has been created yet; the nullable context is passed on
            // unchanged.
            speechEngine?.stop(context)
        }
    }

    // The chat listens in its source language; the second language is offered alongside.
    fun startListening(language: String) {
        // secondLanguage stays null until initLanguageTags has posted it, and in that case both
        // tags passed on are the same language.
        startEngine(getApplication(), language, secondLanguage.value ?: language)
    }

    fun startListening(context: Context, firstLanguageTag: String, secondLanguageTag: String) {
        startEngine(context, firstLanguageTag, secondLanguageTag)
    }

    fun stopListening(context: Context? = null) {
        stopEngine(context)
    }

    // Releasing the engine ends the session without delivering what it has heard.
    fun cancelListening() {
        speechEngine?.release()
    }

    fun clearRecognition() {
        // Resetting to null returns results to the state before any session delivered candidates.
        resultsSource.value = null
    }

    // The first recognized text of each session, with its language.
    fun speechText(): LiveData<TranslationResult> = translation
}
