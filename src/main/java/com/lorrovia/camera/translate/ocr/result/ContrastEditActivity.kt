/*
 * Shows the recognized text next to its translation and lets the user edit, retranslate and copy
 * it. On creation the activity reads a CompleteResult from a binder extra. It joins the OCR blocks
 * and the translated texts into newline-separated strings, and loads the source and target
 * language codes from shared preferences into two LiveData holders. Compose state holds the
 * loading flag and the current translation. A translate event splits the edited text into lines,
 * asks TranslateViewModel for a result, and writes the joined lines back into that state.
 * Translate outcomes, edits and copies are logged through FloatSwitchTracker.
 */
package com.lorrovia.camera.translate.ocr.result

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lorrovia.camera.translate.ocr.datasource.CompleteResult
import com.lorrovia.camera.translate.ocr.datasource.CompleteTransfer
import java.util.Locale
import com.lorrovia.camera.translate.R.color as Colors
import com.lorrovia.camera.translate.R.string as Strings
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import unnamed.ContextUtils
import unnamed.FloatSwitchTracker
import unnamed.LanguageSupport
import unnamed.TranslateViewModel
import unnamed.WindowUtils

class ContrastEditActivity : ComponentActivity() {

    /**
     * Set from the launching intent in onCreate; it stays null when the extra is absent or is not
     * a CompleteTransfer, and then both texts start empty.
     */
    private var completeResult: CompleteResult? = null
    /**
     * Both codes start as "en" until readLanguage overwrites them, and they are read again each
     * time a translation is requested.
     */
    private val sourceLiveData: MutableLiveData<String>
    private val targetLiveData: MutableLiveData<String>

    init {
        sourceLiveData = MutableLiveData("en")
        targetLiveData = MutableLiveData("en")
    }

    /**
     * Loads the saved language pair. The source code must appear in LanguageSupport's list or it
     * falls back to English, while the target is used as stored and defaults to the device
     * locale's language.
     */
    private fun readLanguage() {
        val preferences = getSharedPreferences("prefer_camera", MODE_PRIVATE) ?: return

        val lang = Locale.ENGLISH
        var sourceLang = preferences.getString(
            "key_source_lang", lang.language
        ) ?: lang.language
        if (!LanguageSupport.getLanguages(4).contains(sourceLang)) {
            sourceLang = lang.language
        }

        val lang2 = Locale.getDefault()
        val targetLang = preferences.getString(
            "key_target_lang", lang2.language
        ) ?: lang2.language

        sourceLiveData.value = sourceLang
        targetLiveData.value = targetLang
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read with getBinder and a safe cast, so a missing or differently typed binder yields
        // null instead of throwing.
        completeResult = (intent.extras?.getBinder("complete_result") as? CompleteTransfer)?.completeResult
        WindowUtils.configure(window, true)
        readLanguage()

        val originText: String
        var translationText = ""
        val completeResult = this.completeResult

        if (completeResult != null) {
            val originTextBuilder = StringBuilder()
            // Blocks are joined with a newline between them and none after the last, so blocks
            // "Hi" and "there" give "Hi\nthere".
            val totalOriginBlock = completeResult.ocrResult?.blocks?.size ?: 0
            completeResult.ocrResult?.blocks?.forEachIndexed { index, b ->
                originTextBuilder.append(b.text)
                if (index < totalOriginBlock - 1) {
                    originTextBuilder.append("\n")
                }
            }
            originText = originTextBuilder.toString()

            val translateTextBuilder = StringBuilder()
            // Translated texts are joined the same way, giving an empty string when there is no
            // response or no texts.
            val totalTranslateBlock = completeResult.transResponse?.result?.texts?.size ?: 0
            completeResult.transResponse?.result?.texts?.forEachIndexed { index, text ->
                translateTextBuilder.append(text)
                if (index < totalTranslateBlock - 1) {
                    translateTextBuilder.append("\n")
                }
            }
            translationText = translateTextBuilder.toString()
        } else {
            originText = ""
        }
        setContent {
            // The loading flag and the current translation survive recomposition, and the
            // translation starts from the text built above.
            val transling = remember { mutableStateOf(false) }
            val translatedText = remember { mutableStateOf(translationText) }
            val controller = rememberSystemUiController()
            // Runs after each successful composition to keep the status bar tinted with the action
            // bar colour.
            SideEffect {
                controller.setStatusBarColor(
                    color = Color(ContextCompat.getColor(this, Colors.actionbar_background_color)))
            }
            GetContrastEditScreen(isLoading = transling.value, sourceText = originText,
                targetText = translatedText.value, onBack = {
                    finish()
                }, onAction = { event ->
                    when (event) {
                        is ContrastEvent.TranslateEvent -> {
                            transling.value = true
                            val sourceLang = sourceLiveData.value ?: return@GetContrastEditScreen
                            val targetLang = targetLiveData.value ?: return@GetContrastEditScreen
                            // The edited text is split on newlines, so "a\nb" becomes the list
                            // ["a", "b"], with one request item per line.
                            val origin = event.text.split("\\n".toRegex())
                            val liveData = translateViewModel.translate(sourceLang, targetLang, origin)
                            // The observer is bound to this activity's lifecycle, and each
                            // emission clears the loading flag before the result is examined.
                            liveData.observe(this, Observer {
                                transling.value = false
                                // The network check runs only after a result arrives, so its toast
                                // can appear alongside the failure toast.
                                if (!ContextUtils.isNetworkAvailable(this)) {
                                    Toast.makeText(this, Strings.network_unavailable, Toast.LENGTH_SHORT).show()
                                }
                                // A failed Result and a successful Result holding null both take
                                // the failure branch.
                                val versions = if (it.isSuccess) {
                                    it.getOrNull()
                                } else null
                                if (versions != null) {

                                    val translateTextBuilder = StringBuilder()
                                    // Joins the returned texts as in onCreate; a null data list
                                    // yields an empty translation.
                                    val totalTranslateBlock = versions.data?.texts?.size ?: 0
                                    versions.data?.texts?.forEachIndexed { index, text ->
                                        translateTextBuilder.append(text)
                                        if (index < totalTranslateBlock - 1) {
                                            translateTextBuilder.append("\n")
                                        }
                                    }
                                    translatedText.value = translateTextBuilder.toString()

                                    // The language value is the pair written as "source-target",
                                    // for example "en-fr".
                                    FloatSwitchTracker.logEvent(this, "PT_edit_translate_success",
                                        mapOf("language" to "${sourceLiveData.value}-${targetLiveData.value}")
                                    )
                                } else {
                                    Toast.makeText(this, Strings.translate_fail, Toast.LENGTH_SHORT).show()

                                    FloatSwitchTracker.logEvent(this, "PT_edit_translate_failure",
                                        mapOf("language" to "${sourceLiveData.value}-${targetLiveData.value}")
                                    )
                                }
                            })
                        }

                        is ContrastEvent.EditEvent -> {
                            FloatSwitchTracker.logEvent(this, "PT_edit_edit")
                        }

                        is ContrastEvent.CopyEvent -> {
                            ContextUtils.copyToClipboard(this, "Contrast", event.text)
                            Toast.makeText(this, Strings.copied_toast_contrast, Toast.LENGTH_SHORT).show()
                            // The copy type is sent to analytics as its integer written as a
                            // string.
                            FloatSwitchTracker.logEvent(
                                this, "PT_edit_copy",
                                mapOf("type" to event.type.toString())
                            )
                        }
                    }
                })
        }
    }

    /**
     * Created lazily on first access inside the translate callback, through the application-scoped
     * AndroidViewModelFactory.
     */
    private val translateViewModel: TranslateViewModel by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    }
}
