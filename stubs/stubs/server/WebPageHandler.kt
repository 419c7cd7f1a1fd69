// Stand-in for the app server's web page translation (text/web/translate/v1?url=&to=&from=): the page is fetched
// from its URL (loopback hosts only: no run leaves this machine), its visible text is translated word by word
// with the word list, and its links are made absolute against the page URL.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.WordList
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI

object WebPageHandler {
    // Elements whose content is not shown as text.
    private val RAW = setOf("script", "style", "noscript", "template")
    private val markup = Regex("<!--.*?-->|<!.*?>|<(/?)([a-zA-Z][a-zA-Z0-9-]*)([^>]*)>", RegexOption.DOT_MATCHES_ALL)
    private val entity = Regex("&#?\\w+;")
    private val link = Regex("(\\s(?:href|src|action)\\s*=\\s*)([\"']?)([^\"'\\s>]*)\\2", RegexOption.IGNORE_CASE)

    fun register(server: HttpServer) {
        server.createContext("/text/web/translate/v1") { exchange -> translatePage(exchange) }
    }

    private fun translatePage(exchange: HttpExchange) {
        val (status, page) = try {
            val query = exchange.query()
            val url = URI(query["url"].orEmpty())
            val to = query["to"].orEmpty()
            require(to.isNotEmpty()) { "no target language" }
            if (url.scheme !in setOf("http", "https") || !isLoopback(url.host)) {
                403 to "refused: only pages on this machine are translated"
            } else {
                val connection = url.toURL().openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 30_000
                try {
                    if (connection.responseCode !in 200..299) {
                        502 to "page answered ${connection.responseCode}"
                    } else {
                        val encoding = connection.contentType?.substringAfter("charset=", "")?.trim()
                            ?.takeIf { it.isNotEmpty() } ?: "UTF-8"
                        val html = connection.inputStream.use { String(it.readBytes(), charset(encoding)) }
                        200 to translateHtml(html, url, query["from"], to)
                    }
                } finally {
                    connection.disconnect()
                }
            }
        } catch (e: Exception) {
            400 to (e.message ?: "bad request")
        }
        val type = if (status == 200) "text/html; charset=utf-8" else "text/plain; charset=utf-8"
        exchange.reply(status, type, page.toByteArray(Charsets.UTF_8))
    }

    /** Only "localhost" and loopback address literals; other names are refused without a lookup. */
    private fun isLoopback(host: String?): Boolean {
        val name = host?.removeSurrounding("[", "]") ?: return false
        if (name.equals("localhost", ignoreCase = true)) return true
        val literal = name.contains(':') || name.all { it.isDigit() || it == '.' }
        return literal && InetAddress.getByName(name).isLoopbackAddress
    }

    /** The page with its text nodes translated and its href/src/action links absolute. */
    private fun translateHtml(html: String, base: URI, from: String?, to: String): String {
        val out = StringBuilder(html.length)
        var i = 0
        while (i < html.length) {
            val m = markup.find(html, i)
            val end = m?.range?.first ?: html.length
            out.append(translateText(html.substring(i, end), from, to))
            if (m == null) break
            i = m.range.last + 1
            val name = m.groupValues[2].lowercase()
            if (name.isEmpty() || m.groupValues[1].isNotEmpty()) {
                out.append(m.value)
                continue
            }
            out.append(link.replace(m.value) { l -> l.groupValues[1] + l.groupValues[2] + absolute(base, l.groupValues[3]) + l.groupValues[2] })
            if (name in RAW) {
                // Copied as it is up to its closing tag.
                val close = html.indexOf("</$name", i, ignoreCase = true).let { if (it < 0) html.length else it }
                out.append(html, i, close)
                i = close
            }
        }
        return out.toString()
    }

    // Entities are kept as they are; the text between them is translated.
    private fun translateText(text: String, from: String?, to: String): String {
        if (text.isBlank()) return text
        val out = StringBuilder()
        var i = 0
        for (e in entity.findAll(text)) {
            out.append(WordList.translate(text.substring(i, e.range.first), from, to)).append(e.value)
            i = e.range.last + 1
        }
        return out.append(WordList.translate(text.substring(i), from, to)).toString()
    }

    private fun absolute(base: URI, url: String): String {
        if (url.isEmpty() || url.startsWith("#") || Regex("^(javascript|mailto|tel|data):", RegexOption.IGNORE_CASE).containsMatchIn(url)) return url
        return try {
            base.resolve(url).toString()
        } catch (e: Exception) {
            url
        }
    }
}
