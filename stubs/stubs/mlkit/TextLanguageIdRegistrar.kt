// Stand-in for the language-id model of play-services-mlkit-language-id (it needs Play services): tells the
// language from the text itself (its script, else the stand-in word list). List it in the manifest under
// com.google.mlkit.common.internal.MlKitComponentDiscoveryService.
package stubs.mlkit

import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.mlkit.nl.languageid.IdentifiedLanguage
import com.google.mlkit.nl.languageid.internal.LanguageIdentifierCreatorDelegate
import com.google.mlkit.nl.languageid.internal.LanguageIdentifierDelegate
import stubs.WordList

class TextLanguageIdRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.intoSetBuilder(LanguageIdentifierCreatorDelegate::class.java)
            .factory { creator }
            .build()
    )

    private val creator = object : LanguageIdentifierCreatorDelegate {
        // Above the Play services models (the bundled and the thin one), so this one is chosen.
        override fun getPriority(): Int = Int.MAX_VALUE

        override fun create(context: android.content.Context, options: com.google.mlkit.nl.languageid.LanguageIdentificationOptions) =
            object : LanguageIdentifierDelegate {
                override fun init() {}
                override fun release() {}
                override fun identifyPossibleLanguages(text: String, threshold: Float): List<IdentifiedLanguage> =
                    listOf(IdentifiedLanguage(identify(text), 1f))
            }
    }

    companion object {
        /** The language of [text] as a BCP-47 tag, "und" when it can't be told. */
        fun identify(text: String): String {
            for (c in text) {
                when (Character.UnicodeScript.of(c.code)) {
                    Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> return "ja"
                    else -> {}
                }
            }
            val counts = HashMap<String, Int>()
            for (c in text) {
                val lang = when (Character.UnicodeScript.of(c.code)) {
                    Character.UnicodeScript.HAN -> "zh"
                    Character.UnicodeScript.HANGUL -> "ko"
                    Character.UnicodeScript.CYRILLIC -> "ru"
                    Character.UnicodeScript.ARABIC -> "ar"
                    Character.UnicodeScript.HEBREW -> "he"
                    Character.UnicodeScript.GREEK -> "el"
                    Character.UnicodeScript.THAI -> "th"
                    Character.UnicodeScript.DEVANAGARI -> "hi"
                    Character.UnicodeScript.LATIN -> "latn"
                    else -> continue
                }
                counts[lang] = (counts[lang] ?: 0) + 1
            }
            val script = counts.maxByOrNull { it.value }?.key ?: return "und"
            // Latin script: the language whose words of the word list the text uses most, else English.
            return if (script == "latn") WordList.detect(text) ?: "en" else script
        }
    }
}
