package unnamed

/**
 * Receives what AudioRecorder records: its start, each chunk of audio and its end.
 */
interface VoiceCallback {
    fun onVoiceStart()

    fun onVoiceEnd()

    fun onVoiceChunk(data: ByteArray?, length: Int)
}
