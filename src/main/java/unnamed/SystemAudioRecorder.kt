/*
 * startRecording sets a flag and starts a named thread. The thread builds an AudioRecord over the
 * playback-capture setup, reads fixed-size chunks and forwards copies until the flag clears or a
 * read fails. stopRecording clears the flag and stops the projection. The thread then releases the
 * recorder and sends the end message.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioAttributes
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Captures the audio other apps play (media, games, unknown) through the MediaProjection, as 16-bit
 * mono PCM at 16000 Hz, and hands each chunk to the messenger as a Message (what = MSG_AUDIO_CHUNK,
 * data: "audio" bytes, "sample_rate"). MSG_AUDIO_END follows the last chunk.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class SystemAudioRecorder(
    private val context: Context,
    private val mediaProjection: MediaProjection?,
    private val messenger: Messenger?
) {
    /**
     * True from startRecording until the capture thread ends. It is shared by the caller, the
     * capture thread and send.
     */
    private val recording = AtomicBoolean(false)

    @SuppressLint("MissingPermission")
    fun startRecording() {
        // Without a projection, nothing starts and no end message is sent.
        val projection = mediaProjection ?: return
        // Only one capture runs at a time; a call while one is running returns at once.
        if (!recording.compareAndSet(false, true)) return
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
        Thread({
            var audioRecord: AudioRecord? = null
            try {
                // The recorder's internal buffer holds two chunks, 6400 bytes.
                audioRecord = AudioRecord.Builder()
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(CHUNK_SIZE * 2)
                    .setAudioPlaybackCaptureConfig(config)
                    .build()
                audioRecord.startRecording()
                val buffer = ByteArray(CHUNK_SIZE)
                while (recording.get()) {
                    // Blocks until up to 3200 bytes arrive. A negative count is an error code and
                    // ends the loop; a count of zero is skipped.
                    val read = audioRecord.read(buffer, 0, buffer.size)
                    if (read < 0) break
                    // Copied to the length actually read, because the next read reuses buffer.
                    if (read > 0) send(MSG_AUDIO_CHUNK, buffer.copyOf(read))
                }
            } catch (e: Exception) {
                Logger3.error(TAG, "capture", e)
            } finally {
                // Runs on every exit, normal or failed. The flag resets so startRecording can run
                // again, the recorder is released, and the end message goes out.
                recording.set(false)
                audioRecord?.release()
                send(MSG_AUDIO_END, null)
            }
        }, "system_audio").start()
    }

    fun stopRecording() {
        // The read loop sees the cleared flag only after its current read returns.
        recording.set(false)
        mediaProjection?.stop()
    }

    private fun send(what: Int, audio: ByteArray?) {
        val target = messenger ?: return
        // Every message, the end message included, carries the sample rate; the end message
        // carries null audio.
        val message = Message.obtain(null, what)
        message.data = Bundle().apply {
            putByteArray("audio", audio)
            putInt("sample_rate", SAMPLE_RATE)
        }
        try {
            target.send(message)
        } catch (e: Exception) {
            // The caller has gone; nothing more to hand over.
            recording.set(false)
        }
    }

    companion object {
        private const val TAG = "SystemAudioRecorder"
        const val MSG_AUDIO_CHUNK = 1
        const val MSG_AUDIO_END = 2
        /**
         * 16000 samples a second at 2 bytes each is 32000 bytes a second, which is why 3200 bytes
         * make 100 ms.
         */
        private const val SAMPLE_RATE = 16000

        // 100 ms of audio.
        private const val CHUNK_SIZE = 3200
    }
}
