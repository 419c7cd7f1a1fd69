// Stand-in for the app server's OCR upload (v2/ocr): the image is read by Debian's tesseract (eng) and its word
// boxes are answered in the app's OcrResponse shape (one block per tesseract block, one symbol per word).
package stubs.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.mlkit.TextLanguageIdRegistrar
import java.io.File
import java.util.concurrent.TimeUnit

object OcrHandler {
    private val gson = Gson()

    fun register(server: HttpServer) {
        server.createContext("/v2/ocr") { exchange ->
            val (status, answer) = try {
                200 to recognize(exchange)
            } catch (e: Exception) {
                400 to mapOf("code" to 400, "message" to (e.message ?: "bad request"))
            }
            exchange.reply(status, "application/json; charset=utf-8", gson.toJson(answer).toByteArray(Charsets.UTF_8))
        }
    }

    // One word of tesseract's TSV: its block, paragraph and line, box and text.
    private class TsvWord(val block: Int, val par: Int, val line: Int, val box: IntArray, val conf: Float, val text: String)

    /** Multipart {to, image} with headers signature, packageName, versionCode, timeStamp -> OcrResponse. */
    private fun recognize(exchange: HttpExchange): Map<String, Any?> {
        val h = exchange.requestHeaders
        // The upload carries no nonce, so the signature can only be required, not checked.
        if (listOf("signature", "packageName", "timeStamp").any { h.getFirst(it).isNullOrEmpty() }) {
            return mapOf("code" to 4001, "message" to "bad signature")
        }
        val boundary = h.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        require(!boundary.isNullOrEmpty()) { "not a multipart upload" }
        val parts = parts(exchange.requestBody.readBytes(), boundary)
        val image = parts["image"]?.takeIf { it.isNotEmpty() } ?: return mapOf("code" to 4002, "message" to "no image")

        val rows = tesseract(image) ?: return mapOf("code" to 4003, "message" to "unreadable image")
        val page = rows.firstOrNull { it[0] == "1" }
        val words = rows.filter { it[0] == "5" && it[11].isNotBlank() }.map {
            TsvWord(it[2].toInt(), it[3].toInt(), it[4].toInt(), IntArray(4) { i -> it[6 + i].toInt() }, it[10].toFloat(), it[11].trim())
        }
        val text = words.groupBy { Triple(it.block, it.par, it.line) }.values
            .joinToString("\n") { line -> line.joinToString(" ") { it.text } }
        val locale = TextLanguageIdRegistrar.identify(text)
        val languages = listOf(mapOf("languageCode" to locale, "confidence" to (words.map { it.conf }.average().takeIf { !it.isNaN() } ?: 0.0) / 100))

        // Blocks and paragraphs keep tesseract's own boxes; blocks without words are left out.
        fun boxOf(level: String, block: Int, par: Int = 0) = rows.first {
            it[0] == level && it[2].toInt() == block && (par == 0 || it[3].toInt() == par)
        }.let { poly(IntArray(4) { i -> it[6 + i].toInt() }) }
        val blocks = words.groupBy { it.block }.map { (block, blockWords) ->
            mapOf(
                "boundingBox" to boxOf("2", block),
                "paragraphs" to blockWords.groupBy { it.par }.map { (par, parWords) ->
                    mapOf(
                        "boundingBox" to boxOf("3", block, par),
                        "words" to parWords.map { w ->
                            // The app joins symbol texts with no separator, so each word is one symbol with a trailing space.
                            val symbol = mapOf("property" to mapOf("detectedLanguages" to languages), "boundingBox" to poly(w.box), "text" to w.text + " ")
                            mapOf("symbols" to listOf(symbol))
                        }
                    )
                }
            )
        }
        val width = page?.get(8)?.toInt() ?: 0
        val height = page?.get(9)?.toInt() ?: 0
        // Like the vision API: first the whole text over the whole page, then each word.
        val annotations = listOf(mapOf("description" to text, "locale" to locale, "boundingPoly" to poly(intArrayOf(0, 0, width, height)))) +
            words.map { mapOf("description" to it.text, "locale" to locale, "boundingPoly" to poly(it.box)) }
        return mapOf(
            "code" to 1000, "message" to "success",
            "data" to mapOf(
                "textAnnotations" to annotations,
                "fullTextAnnotation" to mapOf(
                    "text" to text,
                    "pages" to listOf(
                        mapOf("width" to width, "height" to height, "property" to mapOf("detectedLanguages" to languages), "blocks" to blocks)
                    )
                )
            )
        )
    }

    /** Four corners of a tesseract box (left, top, width, height), clockwise from the top left. */
    private fun poly(box: IntArray): Map<String, Any> {
        val (l, t) = box[0] to box[1]
        val (r, b) = box[0] + box[2] to box[1] + box[3]
        return mapOf("vertices" to listOf(mapOf("x" to l, "y" to t), mapOf("x" to r, "y" to t), mapOf("x" to r, "y" to b), mapOf("x" to l, "y" to b)))
    }

    /** The parts of a multipart/form-data body by name. */
    private fun parts(body: ByteArray, boundary: String): Map<String, ByteArray> {
        // ISO-8859-1 maps each byte to one char, so the image bytes come back unchanged.
        val text = String(body, Charsets.ISO_8859_1)
        val parts = HashMap<String, ByteArray>()
        for (chunk in text.split("--$boundary")) {
            val headEnd = chunk.indexOf("\r\n\r\n")
            if (headEnd < 0) continue
            val name = Regex("name=\"([^\"]*)\"").find(chunk.substring(0, headEnd))?.groupValues?.get(1) ?: continue
            parts[name] = chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return parts
    }

    /** tesseract's TSV rows for the image (header left out), or null when it can't read the image. */
    private fun tesseract(image: ByteArray): List<List<String>>? {
        val file = File.createTempFile("ocr-stub-", ".img")
        try {
            file.writeBytes(image)
            val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "eng", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                // One thread: tesseract's own threads spin for long on a busy machine.
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            val out = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy()
                return null
            }
            return out.lines().drop(1).map { it.split('\t') }.filter { it.size >= 12 }
        } finally {
            file.delete()
        }
    }
}
