/*
 * Closed set of translator kinds, each a singleton carrying a fixed lowercase name, so a when over
 * TranslatorKind can cover every case without else.
 */
package unnamed

sealed class TranslatorKind(val name: String) {
    object Dictionary: TranslatorKind("dictionary")
    object Native: TranslatorKind("native")
    object Audio: TranslatorKind("audio")
    object Gpt: TranslatorKind("gpt")
    object Web: TranslatorKind("web")
    object Normal: TranslatorKind("normal")
    object Retry: TranslatorKind("retry")
    object Text: TranslatorKind("text")
    object Speech: TranslatorKind("speech")
}
