/*
 * Translates the text of accessibility nodes and turns each one into a MultiViewItem that carries
 * its original text, translation and screen bounds. startTranslation runs that work in an IO
 * coroutine and keeps its Job in the shared job field, so cancelTranslation can stop it and
 * broadcast that the multi-translate has finished. buildViewItems collects the trimmed node texts,
 * detects each text's language, picks one target language and translates all texts in one blocking
 * batch. The remaining methods store and read the source and target languages, and the readers
 * prefer GlobalTranslateApi values over stored preferences.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import com.lorrovia.media.projection.ui.MultiViewItem
import com.lorrovia.overlay.GlobalTranslateApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.translate.BatchTranslator
import com.lorrovia.translate.tool.identifierLanguage
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object TranslateHelper {
    /**
     * Holds the running translation, written by startTranslation and cleared through setJob(null)
     * when the work ends or its hider child is cancelled.
     */
    private var job: Job? = null

    suspend fun translateNodes(context: Context, nodes: Set<AccessibilityNodeInfo>): ArrayList<MultiViewItem> {
        return buildViewItems(context, nodes)
    }

    fun setJob(newJob: Job?) { job = newJob }

    fun Context.cancelTranslation() {
        // Cancelling the parent also cancels the hider child, whose cancellation handler hides the
        // overlay and clears the job.
        job?.let { it.cancel("cancel multi translate") }
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
    }

    fun Context.startTranslation(nodes: Set<AccessibilityNodeInfo>) {
        // The new Job replaces whatever was stored before.
        job = CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) { OverlayHelper.dismiss(this@startTranslation) }
            // Never resumes; hides the overlay once the job gets cancelled
            val hider = async {
                // This child never resumes on its own, so it is cancelled once the work is
                // done; cancelling it hides the overlay and clears the stored job.
                suspendCancellableCoroutine<Unit> { cont ->
                    cont.invokeOnCancellation { OverlayHelper.hide(this@startTranslation); setJob(null) }
                }
            }.apply { start() }
            val items = translateNodes(this@startTranslation, nodes)
            if (items.isEmpty()) {
                withContext(Dispatchers.Main) {
                    // Chooses the message: with a network connection the translation itself
                    // failed, without one the network error is shown.
                    val stringRes = if (this@startTranslation.isNetworkConnected) R.string.gt_text_translating_error else R.string.gt_network_error
                    Toast.makeText(applicationContext, stringRes, Toast.LENGTH_SHORT).show()
                    // This cancels the very job running this code; the hider child then hides the
                    // overlay and clears the job.
                    cancelTranslation()
                }
            } else if (isActive) {
                ContextUtils.startMultiTranslate(this@startTranslation, items, false, true)
            }
            // On the normal path the hider is cancelled, which also hides the overlay and clears
            // the job.
            hider.cancel()
            OverlayHelper.hide(this@startTranslation)
            setJob(null)
        }
    }

    /**
     * Java-callable names for the extension functions.
     */
    @JvmName("startTranslationFor")
    fun startTranslation(context: Context, nodes: Set<AccessibilityNodeInfo>) = context.startTranslation(nodes)

    @JvmName("saveSourceLanguageOf")
    fun saveSourceLanguage(language: String) = language.saveSourceLanguage()

    @JvmName("saveTargetLanguageOf")
    fun saveTargetLanguage(language: String) = language.saveTargetLanguage()

    fun String.saveSourceLanguage() {
        PreferenceHolder.preferences()?.edit()?.putString("KEY_LANGUAGE_FROM", this)?.apply()
    }

    fun String.saveTargetLanguage() {
        PreferenceHolder.preferences()?.edit()?.putString("KEY_LANGUAGE_TO", this)?.apply()
    }

    fun readSourceLanguage(): String? {
        // Empty strings count as missing: an API value of "" with a stored "ja" gives "ja", and if
        // both are empty the result is null.
        return GlobalTranslateApi.sourceLanguage?.takeIf { it.isNotEmpty() } ?: run {
            PreferenceHolder.preferences()?.getString("KEY_LANGUAGE_FROM", "")?.takeIf { it.isNotEmpty() }
        }
    }

    fun readTargetLanguage(): String? {
        return GlobalTranslateApi.targetLanguage?.takeIf { it.isNotEmpty() } ?: run {
            PreferenceHolder.preferences()?.getString("KEY_LANGUAGE_TO", "")?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Only null falls back to "en"; an empty API value is returned as it is.
     */
    fun getSourceLanguageOrEnglish(): String =
        GlobalTranslateApi.sourceLanguage ?: Locale.ENGLISH.language

    fun getTargetLanguageOrEnglish(): String =
        GlobalTranslateApi.targetLanguage ?: Locale.ENGLISH.language

    val sourceLanguageOrEnglish: String @JvmName("sourceLanguageOrEnglish") get() = getSourceLanguageOrEnglish()

    val targetLanguageOrEnglish: String @JvmName("targetLanguageOrEnglish") get() = getTargetLanguageOrEnglish()

    suspend fun getTargetLanguageOrDefault(context: Context): String {
        Locale.getDefault().language
        return GlobalTranslateApi.targetLanguage
            ?: LanguageUtils.resolveFirstLanguage(context)
    }

    /**
     * Blocks the calling thread until the batch finishes. Null texts or targets give an empty
     * list, a null sources list gives each item a null source, and targets must be at least as
     * long as texts.
     */
    fun translateTexts(application: Application, texts: ArrayList<String>?, sources: ArrayList<String>?, targets: ArrayList<String>?): ArrayList<String?> {
        return runBlocking {
            if (texts == null || targets == null) return@runBlocking arrayListOf()
            val items = texts.mapIndexed { i, text -> TranslateItem(sources?.get(i), targets[i], text) }
            val results = BatchTranslator.translateAll(application.applicationContext, items)
            ArrayList(results.map { it.translation })
        }
    }

    suspend fun buildViewItems(context: Context, nodes: Set<AccessibilityNodeInfo>): ArrayList<MultiViewItem> {
        val texts = ArrayList<String>()
        val sources = ArrayList<String>()
        for (node in nodes) {
            // Blank node text still takes a slot, so the positions of texts, sources and nodes
            // stay aligned.
            val text = NodeInfoUtils.getText(node).trim()
            texts.add(text)
            // Text whose language could not be detected gets "" as its source.
            sources.add(identifierLanguage(text) ?: "")
        }
        val targetLanguage = getTargetLanguageOrDefault(context)
        // Every node shares one target, so three nodes with target "fr" give ["fr","fr","fr"].
        val targets = ArrayList(List(nodes.size) { targetLanguage })
        // Falls back to GlobalTranslateApi.application when the application context is not an
        // Application.
        val translations = translateTexts(context.applicationContext as? Application ?: GlobalTranslateApi.application, texts, sources, targets)
        // Walks the set in the same order as the first loop, so position i matches texts[i] and
        // translations[i].
        return ArrayList(nodes.mapIndexed { i, node ->
            val original = texts[i]
            // A null translation becomes "", and the third argument is then -1 instead of 1.
            val title = translations[i] ?: ""
            MultiViewItem(
                original,
                title,
                if (TextUtils.isEmpty(title)) -1 else 1,
                Rect().also { node.getBoundsInScreen(it) },
                node.packageName?.toString()
            )
        })
    }
}
