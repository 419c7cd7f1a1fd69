// Stand-in for the model manager of com.google.mlkit:translate (not served here): a downloaded model is a
// file in the app's files dir holding that language's words of the stand-in word list.
package stubs.mlkit

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.common.sdkinternal.model.RemoteModelManagerInterface
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import stubs.WordList
import java.io.File

object TranslateModelManager : RemoteModelManagerInterface<TranslateRemoteModel> {

    private fun modelDir(): File =
        File(MlKitContext.getInstance().applicationContext.filesDir, "translate_models")

    private fun modelFile(language: String): File = File(modelDir(), "$language.model")

    fun isDownloaded(language: String?): Boolean {
        val lang = TranslateLanguage.fromLanguageTag(language) ?: return false
        // English is built into the on-device translator.
        return lang == TranslateLanguage.ENGLISH || modelFile(lang).exists()
    }

    override fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> {
        val lang = TranslateLanguage.fromLanguageTag(model.language)
            ?: return Tasks.forException<Void>(IllegalArgumentException("not support language ${model.language}"))
        modelDir().mkdirs()
        // Only the file's existence counts (isDownloaded); translate reads the word list directly,
        // so the words written here are never read back.
        modelFile(lang).writeText(WordList.words(lang).joinToString("\n"))
        return Tasks.forResult<Void>(null)
    }

    override fun deleteDownloadedModel(model: TranslateRemoteModel): Task<Void> {
        modelFile(model.language).delete()
        return Tasks.forResult<Void>(null)
    }

    override fun getDownloadedModels(): Task<Set<TranslateRemoteModel>> {
        val models = TranslateLanguage.getAllLanguages().filter { isDownloaded(it) }
            .map { TranslateRemoteModel.Builder(it).build() }.toSet()
        return Tasks.forResult(models)
    }

    override fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> =
        Tasks.forResult(isDownloaded(model.language))
}
