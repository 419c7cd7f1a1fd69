package unnamed

import com.google.gson.Gson
import com.lorrovia.translate.lib.middle.language.LanguageBean
import com.lorrovia.translate.lib.middle.language.LanguageResponse
import java.util.Locale

/**
 * The device language as a translation language code, e.g. "en", or "zh-TW" for traditional
 * Chinese.
 */
fun getLanguageTag(): String {
    val locale = Locale.getDefault()
    if (locale.language == "zh" && (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO"))) {
        return "zh-TW"
    }
    return locale.language
}

/** The system language code, e.g. "en". */
fun getSystemLanguage(): String = Locale.getDefault().language

/** Every language the app translates into (the full language list). */
fun getAllLanguages(): List<LanguageBean> =
    Gson().fromJson(languageListJson(1), LanguageResponse::class.java).data ?: emptyList()
