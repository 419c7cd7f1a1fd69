package unnamed

import android.app.Application
import android.content.Context
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.launch

class DictionaryViewModel(application: Application) : AndroidViewModelBase(application) {

  /**
   * This discards the result of a successful model download.
   */
  object VoidIgnoreCallback : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
    }
  }
  var handler : Handler?= null
  private val sourceLanguage =  MutableLanguageData<String>()
  val sourceLanguageLive :LiveData<String> = sourceLanguage
  private val targetLanguage = MutableLanguageData<String>()
  val targetLanguageLive :LiveData<String> = targetLanguage
  private val sourceLanguageStatus =  MutableLanguageData<String>()
  val sourceLanguageStatusLive :LiveData<String> = sourceLanguageStatus
  private val targetLanguageStatus =  MutableLanguageData<String>()
  val targetLanguageStatusLive :LiveData<String> = targetLanguageStatus
  private val languageLoadState =MutableLanguageData<String>()
  val languageLoadStateLive :LiveData<String> = languageLoadState
  private val translationResult = MutableLanguageData<String>()
  val translationResultLive :LiveData<String> = translationResult
  private val translationError =MutableLanguageData<String>()
  val translationErrorLive :LiveData<String> = translationError
  private val translationProgress = MutableLanguageData<String>()
  val translationProgressLive :LiveData<String> = translationProgress
  private val downloadState = MutableLanguageData<String>()
  val downloadStateLive :LiveData<String> = downloadState
  private val modelState = MutableLanguageData<String>()
  val modelStateLive :LiveData<String> = modelState
  val dictionaryStore = DictionaryStore("dictionary", 2)

  /**
   * It is read during construction and defaults to true when never saved.
   */
  private val translateEnabled = MutableLanguageData(loadTranslateEnabled())
  val translateEnabledLive :LiveData<Boolean> = translateEnabled

  /**
   * This runs after the fields above are set, so the loader can write them. dictionaryState is not
   * yet initialised here.
   */
  init {
    loadLanguagesFromPrefs(context())
  }

  private val dictionaryState =  MutableLanguageData<String>()
  val dictionaryStateLive :LiveData<String> = dictionaryState

  fun loadTranslateEnabled(): Boolean {
    val preferenceHolder= PreferenceHolder
    return preferenceHolder.getBoolean(DICTIONARY_TRANSLATE_LANGUAGE, true)
  }
  fun syncLanguagePreferences() {
    viewModelScope.launch(context= DispatcherProvider.io()) {
      // Only the first entry of each list is used. An empty list or an unchanged value leaves the
      // live data untouched.
      val newSource = LanguageLists.languagesFor(context(), 7).firstOrNull()
      newSource?.let {
        if (it != sourceLanguageLive.value) {
          LiveDataSetter.set(sourceLanguage, it)
        }
      }
      val newTarget = LanguageLists.languagesFor(context(), 8).firstOrNull()
      newTarget?.let {
        if (it != targetLanguageLive.value) {
          LiveDataSetter.set(targetLanguage, it)
        }
      }
    }
  }


  override fun onCleared() {
    super.onCleared()
    // Callbacks are removed before the looper quits. Any exception is printed, and handler is
    // always nulled.
    try {
      handler?.removeCallbacksAndMessages(null)
      handler?.looper?.quit()
    } catch (e:Exception) {
      e.printStackTrace()
    }finally {
      handler=null
    }
  }
  fun saveTranslateEnabled(value: Boolean) {
    // This runs on viewModelScope's default main dispatcher, unlike the io-dispatched loads.
    viewModelScope.launch {
      val preferenceHolder =PreferenceHolder
      preferenceHolder.putBoolean(DICTIONARY_TRANSLATE_LANGUAGE, value)
      LiveDataSetter.set(translateEnabled, value)
    }
  }
  fun downloadModel(sourceLanguageCode: String) {
    // English is always the source. The code passed in becomes the target, falling back to English
    // when the tag is not recognised.
    val options = TranslatorOptions.Builder()
      .setSourceLanguage(TranslateLanguage.ENGLISH)
      .setTargetLanguage(TranslateLanguage.fromLanguageTag(sourceLanguageCode) ?: TranslateLanguage.ENGLISH)
      .build()
    val translator = Translation.getClient(options)
    val conditions = DownloadConditions.Builder().build()
    translator.downloadModelIfNeeded(conditions)
      .addOnSuccessListener(
        VoidIgnoreCallback
      )
      .addOnFailureListener { _ ->
        // Download failures are ignored
      }
  }
  fun loadLanguagesFromPrefs(context: Context?) {
    // Without a context nothing is loaded and both languages keep their current values.
    if (context == null) {
      return
    }
    viewModelScope.launch(context= DispatcherProvider.io()) {
      val source = getSavedLanguage(context)
      LiveDataSetter.set(sourceLanguage,source)
      val target = getSavedFallbackLanguage(context)
      LiveDataSetter.set(targetLanguage,target)
    }
  }
  companion object {
    private const val DICTIONARY_TRANSLATE_LANGUAGE = "dictionary_translate_selected_language_type"
  }
}
