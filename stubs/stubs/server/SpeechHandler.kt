// Stand-in for the speech hosts: Google's speech REST call (speech:recognize) and the app server's
// streaming recognizer, its gRPC method request.SpeechServerV4/Speech2TextV4. Audio is decoded with sox/ffmpeg and
// transcribed with Debian's pocketsphinx.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.grpc.InsecureServerCredentials
import io.grpc.MethodDescriptor
import io.grpc.Server
import io.grpc.ServerServiceDefinition
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import unnamed.Speech2TextRequest
import unnamed.Speech2TextResponse
import unnamed.SpeechClientHolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit

object SpeechHandler {
    private val gson = Gson()
    private const val MODEL = "/usr/share/pocketsphinx/model/en-us"

    /** Adds the speech REST path to the server; the app finds it through "speech.server.url". */
    fun register(server: HttpServer) {
        server.createContext("/v1p1beta1/speech:recognize") { exchange -> answer(exchange) { recognize(it) } }
    }

    /** Serves the app's streaming recognizer (the method of SpeechClientHolder) on [address]. */
    fun serve(address: InetSocketAddress): Server {
        @Suppress("UNCHECKED_CAST")
        val method = SpeechClientHolder.getInstance() as MethodDescriptor<Speech2TextRequest, Speech2TextResponse>
        val service = ServerServiceDefinition.builder(method.serviceName!!)
            .addMethod(method, ServerCalls.asyncBidiStreamingCall { answers -> Stream(answers) })
            .build()
        return OkHttpServerBuilder.forPort(address, InsecureServerCredentials.create()).addService(service).build().start()
    }

    /** One call: its chunks are gathered; when the app completes it, the whole audio comes back as one final result. */
    private class Stream(val answers: StreamObserver<Speech2TextResponse>) : StreamObserver<Speech2TextRequest> {
        private val audio = ByteArrayOutputStream()
        private var first: Speech2TextRequest? = null

        override fun onNext(request: Speech2TextRequest) {
            if (first == null) first = request
            request.audioContent.writeTo(audio)
        }

        override fun onError(t: Throwable) = Unit

        // No speech, no results.
        override fun onCompleted() {
            first?.let { request ->
                val text = transcribe(audio.toByteArray(), request.encoding, request.sampleRateHertz)
                val answer = Speech2TextResponse.newBuilder().setTotalBilledTime(
                    Speech2TextResponse.Duration.newBuilder().setSeconds(audio.size() / (2L * request.sampleRateHertz))
                )
                if (text.isNotEmpty()) answer.addResults(
                    Speech2TextResponse.Result.newBuilder()
                        .addAlternatives(Speech2TextResponse.Alternative.newBuilder().setTranscript(text).setConfidence(0.9f))
                        .setIsFinal(true).setStability(1f).setLanguageCode(request.languageCode)
                )
                answers.onNext(answer.build())
            }
            answers.onCompleted()
        }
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
        // Only inline base64 audio.content is read. Google's API also accepts audio.uri; a request
        // that uses it throws here, so answer() replies 400.
        val audio = Base64.getDecoder().decode(request.getAsJsonObject("audio").get("content").asString)
        val config = request.getAsJsonObject("config")
        val language = config?.get("languageCode")?.asString ?: "en-US"
        // The languageCode is only echoed back, lowercased. Transcription always uses the English
        // pocketsphinx model, while Google recognizes the requested language.
        val text = transcribe(audio, config?.get("encoding")?.asString ?: "OGG_OPUS", config?.get("sampleRateHertz")?.asInt ?: 16000)
        val seconds = "${audio.size / 16000}s"
        val reply = mutableMapOf<String, Any?>("requestId" to UUID.randomUUID().toString(), "totalBilledTime" to seconds)
        if (text.isNotEmpty()) {
            // The confidence is fixed at 0.9, while Google reports the recognizer's own estimate
            // for each alternative.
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
