/*
 * Returns the model's language code as the text used to label it.
 */
package unnamed

import com.google.mlkit.nl.translate.TranslateRemoteModel

object LanguageCodeFormatter {
    fun format(model: TranslateRemoteModel): CharSequence {
        return model.language
    }
}
