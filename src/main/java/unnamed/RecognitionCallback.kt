package unnamed

import com.lorrovia.translate.speech.longrecognize.AudioToTextInfo

/**
 * Answers of the streaming recognizer (SpeechClient).
 */
interface RecognitionCallback {
    fun onError(error: Throwable?)

    fun onCompleted()

    fun onResult(info: AudioToTextInfo?)
}
