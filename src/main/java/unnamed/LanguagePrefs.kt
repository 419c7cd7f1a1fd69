package unnamed

import android.content.Context

/**
 * The camera's saved language pair (preferences "prefer_camera", as ContrastEditActivity reads it);
 * OcrTranslateViewModel saves it where the camera's languages are set.
 */
object LanguagePrefs {
    private const val PREFS = "prefer_camera"

    fun getSourceLanguage(context: Context, default: String): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("key_source_lang", default) ?: default

    fun getTargetLanguage(context: Context, default: String): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("key_target_lang", default) ?: default

    fun save(context: Context, key: String, language: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, language).apply()
}
