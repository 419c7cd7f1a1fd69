// Stand-in for the app's own server (translate, batch translate, dictionary, chat completion, OCR, web page
// translation, speech): a small JDK HTTP server and the speech gRPC server behind one free localhost port
// (PortFront). Point the app at it with the system property "app.server.url" (unnamed.ApiUrls).
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.WordList
import stubs.mlkit.TextLanguageIdRegistrar
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID

class AppServerStub : Closeable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    // The streaming speech gRPC server (SpeechHandler.serve); the front shares one public port between the two.
    private val speech = SpeechHandler.serve(InetSocketAddress("localhost", 0))
    private val front = PortFront(server.address, InetSocketAddress(server.address.address, speech.port))
    private val gson = Gson()

    /** The base URL to give the app, ending with a slash. */
    val baseUrl: String get() = "http://localhost:${front.port}/"

    init {
        server.createContext("/v2/translate") { exchange -> handle(exchange) { translate(exchange, it) } }
        server.createContext("/v2/dictionary") { exchange -> answer(exchange) { dictionary(exchange) } }
        server.createContext("/v2/chat/completions") { exchange -> handle(exchange) { chat(exchange, it) } }
        OcrHandler.register(server)
        WebPageHandler.register(server)
        SpeechHandler.register(server)
        server.start()
    }

    /** Sets the app's server setting to this server. */
    fun useForApp(): AppServerStub {
        System.setProperty("app.server.url", baseUrl)
        // The speech REST call (GoogleSttClient) has its own setting; the same server answers it.
        System.setProperty("speech.server.url", baseUrl)
        return this
    }

    override fun close() {
        front.close()
        server.stop(0)
        speech.shutdownNow()
    }

    private fun handle(exchange: HttpExchange, body: (JsonObject) -> Map<String, Any?>) = answer(exchange) {
        val request = gson.fromJson(exchange.requestBody.reader(Charsets.UTF_8), JsonObject::class.java)
            ?: JsonObject()
        body(request)
    }

    private fun answer(exchange: HttpExchange, body: () -> Map<String, Any?>) {
        val (status, answer) = try {
            200 to body()
        } catch (e: Exception) {
            400 to mapOf("code" to 400, "message" to (e.message ?: "bad request"))
        }
        exchange.reply(status, JSON, gson.toJson(answer).toByteArray(Charsets.UTF_8))
    }

    /** TranslateRequest{to, texts} -> TranslateResponse{code, message, engine, data{source, texts}}. */
    private fun translate(exchange: HttpExchange, request: JsonObject): Map<String, Any?> {
        val to = request.get("to").asString
        if (!signed(exchange, to)) return mapOf("code" to 4001, "message" to "bad signature", "engine" to ENGINE)
        val texts = request.getAsJsonArray("texts").map { it.asString }
        val source = texts.firstOrNull()?.let { TextLanguageIdRegistrar.identify(it) } ?: "und"
        val translations = texts.map { WordList.translate(it, null, to) }
        // "result" is the older shape of the same answer.
        return mapOf(
            "code" to 1000, "message" to "success", "engine" to ENGINE,
            "data" to mapOf("source" to source, "texts" to translations),
            "result" to mapOf("texts" to translations)
        )
    }

    /**
     * GET v2/dictionary?text=&from=&to= -> DictionaryData{code, message, data}: any text translated by the word list,
     * with the entry of stubs/dictionary.json (English words) where it has one, its targets translated into [to];
     * code 4004 for a text in which the word list knows no word.
     */
    private fun dictionary(exchange: HttpExchange): Map<String, Any?> {
        val query = exchange.query()
        val text = query["text"].orEmpty()
        val from = query["from"]
        val to = query["to"].orEmpty()
        if (!signed(exchange, to)) return mapOf("code" to 4001, "message" to "bad signature")
        val entry = dictionaryEntries.getAsJsonObject(text.trim().lowercase())
        if (entry == null && WordList.detect(text) == null) return mapOf("code" to 4004, "message" to "no entry for \"$text\"")
        fun tr(s: String) = WordList.translate(s, "en", to)
        val translated = WordList.translate(text, from, to)
        val definitions = entry?.getAsJsonArray("definitions")?.map { it.asJsonObject }?.map { d ->
            mapOf(
                "source" to d.get("source").asString,
                // A definition's target is the word's translation, as a bilingual dictionary shows it.
                "target" to translated,
                "speechPart" to d.get("speechPart").asString,
                "example" to d.getAsJsonArray("example").map { mapOf("source" to it.asString, "target" to tr(it.asString)) }
            )
        }
        val wiki = entry?.getAsJsonObject("wiki")
        return mapOf(
            "code" to 1000, "message" to "ok",
            "data" to mapOf(
                "word" to text,
                "source" to text,
                "pronunciation" to entry?.get("pronunciation")?.asString,
                "uk_pron" to entry?.get("uk_pron")?.asString,
                "us_pron" to entry?.get("us_pron")?.asString,
                // No speech engine here to make recordings, so there is no audio.
                "uk_audio" to null,
                "us_audio" to null,
                "translated" to translated,
                "definitions" to definitions,
                "synonyms" to entry?.getAsJsonArray("synonyms")?.map { it.asString },
                "phrases" to entry?.getAsJsonArray("phrases")?.map { mapOf("source" to it.asString, "target" to tr(it.asString)) },
                "wiki" to wiki?.let { mapOf("content" to it.get("content").asString, "url" to it.get("url").asString) }
            )
        )
    }

    /**
     * ChatRequest{model, messages, stream} -> ChatComplete: the reply to the last user message is its word by word
     * English translation, or, for English text, an echo of it.
     */
    private fun chat(exchange: HttpExchange, request: JsonObject): Map<String, Any?> {
        // The app signs chat requests for the target "en".
        if (!signed(exchange, "en")) return mapOf("code" to 4001, "message" to "bad signature")
        val messages = request.getAsJsonArray("messages").map { it.asJsonObject }
        val question = messages.lastOrNull { it.get("role")?.asString == "user" }?.get("content")?.asString.orEmpty()
        val english = WordList.translate(question, null, "en")
        val content = if (english != question) english else "You said: $question"
        val prompt = messages.sumOf { tokens(it.get("content")?.asString.orEmpty()) }
        val completion = tokens(content)
        return mapOf(
            "id" to "chatcmpl-" + UUID.randomUUID().toString().replace("-", ""),
            "object" to "chat.completion",
            "created" to System.currentTimeMillis() / 1000,
            "model" to (request.get("model")?.asString ?: ""),
            "choices" to listOf(
                mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to content), "finish_reason" to "stop")
            ),
            "usage" to mapOf("prompt_tokens" to prompt, "completion_tokens" to completion, "total_tokens" to prompt + completion)
        )
    }

    private fun tokens(text: String) = text.split(Regex("\\s+")).count { it.isNotEmpty() }

    /** The signature the app sends: md5 of key, target, time, secret and nonce. */
    private fun signed(exchange: HttpExchange, to: String): Boolean {
        val h = exchange.requestHeaders
        val time = h.getFirst("timestamp") ?: return false
        val nonce = h.getFirst("nonce") ?: return false
        val src = "APP_KEY_PLACEHOLDER&$to&$time&APP_SECRET_PLACEHOLDER&$nonce"
        val md5 = MessageDigest.getInstance("MD5").digest(src.toByteArray()).joinToString("") { "%02x".format(it) }
        return md5 == h.getFirst("signature")
    }

    companion object {
        private const val ENGINE = "stub"
        private const val JSON = "application/json; charset=utf-8"

        // The dictionary data, read from the project folder like the word list.
        private val dictionaryEntries: JsonObject by lazy {
            File(System.getProperty("stub.dictionary", "stubs/dictionary.json")).reader(Charsets.UTF_8)
                .use { Gson().fromJson(it, JsonObject::class.java) }
        }

        /** Runs the server until the process ends and prints its base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(AppServerStub().baseUrl)
            Thread.currentThread().join()
        }
    }
}

/** Sends [bytes] as the whole answer. */
internal fun HttpExchange.reply(status: Int, contentType: String, bytes: ByteArray) {
    responseHeaders.add("Content-Type", contentType)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** The request's query parameters, decoded. */
internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
