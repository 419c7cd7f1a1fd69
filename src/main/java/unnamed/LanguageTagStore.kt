package unnamed

import android.content.Context

/**
 * The two languages of speech translation, as the settings resolve them.
 */
object LanguageTagStore {
    suspend fun getFirstLanguageTag(context: Context): String = resolveLanguage(context)

    suspend fun getSecondLanguageTag(context: Context): String = resolveFirstLanguage(context)
}
