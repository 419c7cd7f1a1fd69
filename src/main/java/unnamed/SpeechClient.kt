/*
 * Keeps at most one session: channel and requests are its shared state. start, send and stop all
 * lock on the object, so a chunk cannot go out while a session is being replaced. Server messages
 * are converted from the generated proto types into the app's AudioToTextInfo model before they
 * reach the callback.
 */
package unnamed

import com.google.protobuf.ByteString
import com.lorrovia.translate.speech.longrecognize.AudioToTextInfo
import com.lorrovia.translate.speech.longrecognize.InfoAlternative
import com.lorrovia.translate.speech.longrecognize.InfoDuration
import com.lorrovia.translate.speech.longrecognize.InfoResult
import com.lorrovia.translate.speech.longrecognize.InfoWordInfo
import io.grpc.ManagedChannel
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.StreamObserver
import java.net.URI

/**
 * The streaming recognizer of the app's server, its gRPC method request.SpeechServerV4/Speech2TextV4
 * (SpeechClientHolder): start opens the bidirectional call, send streams one chunk of audio on it,
 * stop completes it. Answers (AudioToTextInfo) go to the session's callback.
 */
object SpeechClient {
    /**
     * The channel of the current session, null when none is open; it is shut down by stop.
     */
    private var channel: ManagedChannel? = null
    /**
     * The request side of the call; while it is null, send drops its audio.
     */
    private var requests: StreamObserver<Speech2TextRequest>? = null

    @Synchronized
    fun start(callback: RecognitionCallback) {
        // Ends any earlier session first, so a second start never leaves an old call or channel
        // open.
        stop()
        // The app server's address; with no port in the URL, its scheme's. TLS but for http.
        val url = URI(ApiUrls.baseUrl)
        val plain = url.scheme == "http"
        val port = if (url.port != -1) url.port else if (plain) 80 else 443
        val channel = OkHttpChannelBuilder.forAddress(url.host, port).apply { if (plain) usePlaintext() }.build()
        this.channel = channel
        @Suppress("UNCHECKED_CAST")
        requests = SpeechClientHolder.getClient(channel).transform(object : StreamObserver<Speech2TextResponse> {
            // Each server message is turned into AudioToTextInfo before the callback sees it.
            override fun onNext(value: Speech2TextResponse) = callback.onResult(value.toInfo())
            override fun onError(t: Throwable) = callback.onError(t)
            override fun onCompleted() = callback.onCompleted()
        }) as StreamObserver<Speech2TextRequest>
    }

    @Synchronized
    fun send(deviceId: String, audioInfo: AudioInfo) {
        // Without an open session the chunk is dropped silently. The audio bytes are copied into a
        // ByteString, and a null translate code or alternatives list is sent empty.
        requests?.onNext(
            Speech2TextRequest.newBuilder()
                .setDeviceId(deviceId)
                .setEncoding(audioInfo.encoding)
                .setSampleRateHertz(audioInfo.sampleRateHertz)
                .setLanguageCode(audioInfo.languageCode)
                .setTranslateCode(audioInfo.translateCode.orEmpty())
                .setEnableWordTimeOffsets(audioInfo.enableWordTimeOffsets)
                .setAudioContent(ByteString.copyFrom(audioInfo.audioContent))
                .setInterimResults(audioInfo.interimResults)
                .addAllAlternativeLanguageCodes(audioInfo.alternativeLanguageCodes.orEmpty())
                .build()
        )
    }

    // Completes the call; the channel closes once the server has answered it.
    @Synchronized
    fun stop() {
        // Half-closes the request stream, then shutdown lets calls already running finish rather
        // than cancelling them. Clearing both fields makes a repeated stop do nothing.
        requests?.onCompleted()
        requests = null
        channel?.shutdown()
        channel = null
    }

    /**
     * The seconds and nanos of a proto Duration, carried over unchanged.
     */
    private fun Speech2TextResponse.Duration.toInfo() = InfoDuration(seconds, nanos)

    /**
     * Copies the answer field by field: the error message and billed time, then each result's
     * alternatives with their word timings, finality, stability, end time, channel tag and
     * language.
     */
    private fun Speech2TextResponse.toInfo() = AudioToTextInfo(
        errMsg,
        totalBilledTime.toInfo(),
        resultsList.map { result ->
            InfoResult(
                result.alternativesList.map { a ->
                    InfoAlternative(a.transcript, a.translationScript, a.confidence, a.wordInfoList.map { w ->
                        InfoWordInfo(w.startTime.toInfo(), w.endTime.toInfo(), w.word, w.confidence)
                    })
                },
                result.isFinal, result.stability, result.resultEndTime.toInfo(), result.channelTag, result.languageCode
            )
        }
    )
}
