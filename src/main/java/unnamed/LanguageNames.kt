package unnamed

import android.content.res.Resources
import java.util.Locale

/**
 * Names of a language code: in the app's language ("German") and in the language itself
 * ("Deutsch"). An unknown code is shown as the code.
 */
object LanguageNames {
    fun getDisplayName(resources: Resources, code: String): String =
        Locale.forLanguageTag(code).getDisplayName(resources.configuration.locales[0]).ifEmpty { code }

    fun getNativeName(resources: Resources, code: String): String =
        Locale.forLanguageTag(code).let { it.getDisplayName(it) }.ifEmpty { code }

    // The name shown on a language tab.
    fun getName(resources: Resources, code: String?): String = code?.let { getDisplayName(resources, it) } ?: ""

    fun localizedName(resources: Resources, code: String): String = getDisplayName(resources, code)

    fun nativeName(resources: Resources, code: String): String = getNativeName(resources, code)
}
