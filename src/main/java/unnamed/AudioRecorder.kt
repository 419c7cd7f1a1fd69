/*
 * Captures microphone audio for speech recognition. start opens an AudioRecord and a thread that
 * reads 100 ms chunks into one reused buffer and passes each chunk to the callback; stop clears
 * the shared flag so the loop ends. The flag and the thread field together decide which thread is
 * the current recording.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Records the microphone as 16-bit mono PCM on its own thread and hands each chunk to the callback,
 * between onVoiceStart and onVoiceEnd.
 */
class AudioRecorder(private val callback: VoiceCallback) {
    private val recording = AtomicBoolean(false)
    @Volatile
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        // A start while a recording is already on returns without making a second thread.
        if (!recording.compareAndSet(false, true)) return
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            CHUNK_SIZE
        )
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )
        thread = Thread({
            val buffer = ByteArray(CHUNK_SIZE)
            try {
                audioRecord.startRecording()
                callback.onVoiceStart()
                // A later start replaces thread, so an older loop stops even while the flag is
                // true.
                while (recording.get() && thread === Thread.currentThread()) {
                    val read = audioRecord.read(buffer, 0, buffer.size)
                    if (read < 0) break
                    if (read > 0) callback.onVoiceChunk(buffer, read)
                }
            } catch (e: Exception) {
                Logger3.error(TAG, "record", e)
            } finally {
                // Only the current thread clears the flag, so an older thread that ends cannot
                // stop a newer recording.
                if (thread === Thread.currentThread()) recording.set(false)
                if (audioRecord.state == AudioRecord.STATE_INITIALIZED) audioRecord.stop()
                audioRecord.release()
                callback.onVoiceEnd()
            }
        }, "stt_recorder")
        thread?.start()
    }

    fun stop() {
        recording.set(false)
    }

    fun isRecording(): Boolean = recording.get()

    // What the speech server is told about the chunks.
    fun encoding(): String = "LINEAR16"

    fun sampleRate(): Int = SAMPLE_RATE

    companion object {
        private const val TAG = "AudioRecorder"
        /**
         * 16000 samples/s × 2 bytes × 0.1 s gives the 3200-byte chunk below.
         */
        private const val SAMPLE_RATE = 16000

        // 100 ms of audio.
        private const val CHUNK_SIZE = 3200
    }
}
