// Stand-in data for the translation hosts (app server, on-device models): a small bilingual word list,
// stubs/words.tsv (one column a language), used word by word; unknown words are kept.
package stubs

import java.io.File

object WordList {
    // The file is read from the project folder, where the build, the tests and the start command run.
    private val rows: List<Map<String, String>> by lazy {
        val lines = File(System.getProperty("stub.words", "stubs/words.tsv")).readLines(Charsets.UTF_8)
            .filter { it.isNotBlank() && !it.startsWith("#") }
        val header = lines.first().split('\t')
        lines.drop(1).map { line -> header.zip(line.split('\t')).toMap() }
    }

    private val token = Regex("\\p{L}+|[^\\p{L}]+")

    fun words(language: String): List<String> = rows.mapNotNull { it[language] }

    /** The language whose words [text] uses most, or null when it uses none. */
    fun detect(text: String): String? {
        val hits = HashMap<String, Int>()
        token.findAll(text.lowercase()).forEach { m ->
            rows.forEach { row -> row.forEach { (lang, word) -> if (word == m.value) hits[lang] = (hits[lang] ?: 0) + 1 } }
        }
        return hits.maxByOrNull { it.value }?.key
    }

    /** Word by word from [from] (any language when null or unknown) to [to]. */
    fun translate(text: String, from: String?, to: String): String {
        val source = from?.substringBefore('-')?.takeIf { it.isNotEmpty() && rows.firstOrNull()?.containsKey(it) == true }
        val target = to.substringBefore('-')
        return token.findAll(text).joinToString("") { m ->
            val word = m.value
            val lower = word.lowercase()
            val row = rows.firstOrNull { row -> if (source != null) row[source] == lower else row.values.contains(lower) }
            val out = row?.get(target) ?: return@joinToString word
            if (word[0].isUpperCase()) out.replaceFirstChar { it.uppercase() } else out
        }
    }
}
