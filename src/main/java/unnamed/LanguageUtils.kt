package unnamed

import android.content.Context
import com.lorrovia.translate.tool.identifierLanguage

/**
 * Language of a text (ML Kit language id) and the target language to translate it into.
 */
object LanguageUtils {
    suspend fun detectLanguage(text: String): String? = identifierLanguage(text)

    // current: the text's own language, which the target language avoids.
    suspend fun resolveLanguage(context: Context, text: String, current: String? = null): String =
        unnamed.resolveLanguage(context, current ?: detectLanguage(text))

    suspend fun resolveFirstLanguage(context: Context): String = unnamed.resolveFirstLanguage(context)
}
