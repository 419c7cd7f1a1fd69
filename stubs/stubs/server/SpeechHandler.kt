// Stand-in for the speech hosts: Google's speech REST call (speech:recognize) and the app server's
// streaming recognizer. Audio is decoded with sox/ffmpeg and transcribed with Debian's pocketsphinx.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object SpeechHandler {
    private val gson = Gson()
    private const val MODEL = "/usr/share/pocketsphinx/model/en-us"

    // Audio received so far by each open streaming session.
    private val sessions = ConcurrentHashMap<String, Session>()

    private class Session(val encoding: String, val sampleRate: Int, val languageCode: String) {
        val audio = ByteArrayOutputStream()
    }

    /** Adds the speech paths to the server; the app finds them through "speech.server.url" and "app.server.url". */
    fun register(server: HttpServer) {
        server.createContext("/v1p1beta1/speech:recognize") { exchange -> answer(exchange) { recognize(it) } }
        server.createContext("/v1/speech/stream/finish") { exchange -> answer(exchange) { finish(it) } }
        server.createContext("/v1/speech/stream") { exchange -> answer(exchange) { stream(it) } }
    }

    private fun answer(exchange: HttpExchange, body: (JsonObject) -> Any) {
        val (status, reply) = try {
            val request = gson.fromJson(exchange.requestBody.reader(Charsets.UTF_8), JsonObject::class.java) ?: JsonObject()
            200 to body(request)
        } catch (e: Exception) {
            400 to mapOf("error" to mapOf("code" to 400, "message" to (e.message ?: "bad request")))
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** {audio{content}, config{encoding, sampleRateHertz, languageCode}} -> GoogleSttBean; no speech, no results. */
    private fun recognize(request: JsonObject): Map<String, Any?> {
        val audio = Base64.getDecoder().decode(request.getAsJsonObject("audio").get("content").asString)
        val config = request.getAsJsonObject("config")
        val language = config?.get("languageCode")?.asString ?: "en-US"
        val text = transcribe(audio, config?.get("encoding")?.asString ?: "OGG_OPUS", config?.get("sampleRateHertz")?.asInt ?: 16000)
        val seconds = "${audio.size / 16000}s"
        val reply = mutableMapOf<String, Any?>("requestId" to UUID.randomUUID().toString(), "totalBilledTime" to seconds)
        if (text.isNotEmpty()) {
            reply["results"] = listOf(
                mapOf(
                    "alternatives" to listOf(mapOf("transcript" to text, "confidence" to 0.9)),
                    "languageCode" to language.lowercase(),
                    "resultEndTime" to seconds
                )
            )
        }
        return reply
    }

    /** One chunk of a session: {session, encoding, sampleRateHertz, languageCode, audioContent}. */
    private fun stream(request: JsonObject): Map<String, Any?> {
        val id = request.get("session").asString
        val session = sessions.getOrPut(id) {
            Session(
                request.get("encoding")?.asString ?: "LINEAR16",
                request.get("sampleRateHertz")?.asInt ?: 16000,
                request.get("languageCode")?.asString ?: "en-US"
            )
        }
        synchronized(session) { session.audio.write(Base64.getDecoder().decode(request.get("audioContent").asString)) }
        return emptyMap()
    }

    /** End of a session: its whole audio -> AudioToTextInfo with one final result (none for silence). */
    private fun finish(request: JsonObject): Map<String, Any?> {
        val session = sessions.remove(request.get("session").asString) ?: return mapOf("errMsg" to "no audio")
        val audio = synchronized(session) { session.audio.toByteArray() }
        val text = transcribe(audio, session.encoding, session.sampleRate)
        val results = if (text.isEmpty()) emptyList() else listOf(
            mapOf(
                "alternatives" to listOf(mapOf("transcript" to text, "confidence" to 0.9f)),
                "isFinal" to true,
                "stability" to 1f,
                "languageCode" to session.languageCode
            )
        )
        return mapOf("results" to results, "totalBilledTime" to mapOf("seconds" to audio.size / (2L * session.sampleRate), "nanos" to 0))
    }

    /** Decodes the audio to 16 kHz mono WAV (sox for raw PCM, ffmpeg otherwise) and runs pocketsphinx on it. */
    fun transcribe(audio: ByteArray, encoding: String, sampleRate: Int): String {
        if (audio.isEmpty()) return ""
        val dir = File(System.getProperty("java.io.tmpdir"), "speech-stub-" + UUID.randomUUID()).apply { mkdirs() }
        try {
            val input = File(dir, "in").apply { writeBytes(audio) }
            val wav = File(dir, "in.wav")
            val decode = if (encoding == "LINEAR16") {
                listOf("sox", "-t", "raw", "-r", sampleRate.toString(), "-e", "signed", "-b", "16", "-c", "1",
                    input.path, "-r", "16000", wav.path)
            } else {
                listOf("ffmpeg", "-y", "-loglevel", "error", "-i", input.path, "-ar", "16000", "-ac", "1", wav.path)
            }
            run(decode)
            return run(
                listOf(
                    "pocketsphinx_continuous", "-infile", wav.path, "-hmm", "$MODEL/en-us",
                    "-lm", "$MODEL/en-us.lm.bin", "-dict", "$MODEL/cmudict-en-us.dict", "-logfn", "/dev/null"
                )
            ).lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun run(command: List<String>): String {
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroy()
            throw IllegalStateException("${command.first()} failed")
        }
        return out
    }
}
