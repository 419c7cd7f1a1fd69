// Stand-in for the app's own server (translate and batch translate): a small JDK HTTP server on a free
// localhost port. Point the app at it with the system property "app.server.url" (unnamed.ApiUrls).
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.WordList
import stubs.mlkit.TextLanguageIdRegistrar
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.MessageDigest

class AppServerStub : Closeable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val gson = Gson()

    /** The base URL to give the app, ending with a slash. */
    val baseUrl: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/v2/translate") { exchange -> handle(exchange) { translate(exchange, it) } }
        server.start()
    }

    /** Sets the app's server setting to this server. */
    fun useForApp(): AppServerStub {
        System.setProperty("app.server.url", baseUrl)
        return this
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange, body: (JsonObject) -> Map<String, Any?>) {
        val (status, answer) = try {
            val request = gson.fromJson(exchange.requestBody.reader(Charsets.UTF_8), JsonObject::class.java)
                ?: JsonObject()
            200 to body(request)
        } catch (e: Exception) {
            400 to mapOf("code" to 400, "message" to (e.message ?: "bad request"))
        }
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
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

        /** Runs the server until the process ends and prints its base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(AppServerStub().baseUrl)
            Thread.currentThread().join()
        }
    }
}
