/*
 * Carries audio encoding settings, language codes and raw audio bytes, plus mutable fields filled
 * in while a shared audio file is checked. The URI constructor fixes the encoding at OGG_OPUS and
 * 16000 Hz, with an empty language code and no audio bytes, so the file can be inspected later.
 * equals and hashCode are written by hand so that the byte array is compared and hashed by its
 * content rather than by reference.
 */
package unnamed

import android.net.Uri

data class AudioInfo(
    val encoding: String,
    val sampleRateHertz: Int,
    var languageCode: String,
    val translateCode: String? = null,
    val enableWordTimeOffsets: Boolean,
    val audioContent: ByteArray,
    val interimResults: Boolean = false,
    val alternativeLanguageCodes: List<String>? = null
) {
    // The shared audio file being checked (SpeechToTextViewModel.checkAudio): state 100 passed,
    // 200 duration over limit, 300 size over limit.
    lateinit var audioUri: Uri
    var state = 0
    var duration = 0L
    var mimeType: String? = null
    var sampleRate: Int? = null

    /**
     * audioUri is lateinit, so reading it throws unless this constructor was used or the field was
     * assigned afterwards.
     */
    constructor(audioUri: Uri) : this("OGG_OPUS", 16000, "", null, false, ByteArray(0)) {
        this.audioUri = audioUri
    }

    /**
     * Same as the primary constructor, with translateCode fixed to null.
     */
    constructor(
        encoding: String,
        sampleRateHertz: Int,
        languageCode: String,
        enableWordTimeOffsets: Boolean,
        audioContent: ByteArray,
        interimResults: Boolean,
        alternativeLanguageCodes: List<String>?
    ) : this(
        encoding,
        sampleRateHertz,
        languageCode,
        null,
        enableWordTimeOffsets,
        audioContent,
        interimResults,
        alternativeLanguageCodes
    )

    /**
     * Two instances whose separately allocated byte arrays hold the same bytes are equal here.
     * alternativeLanguageCodes, audioUri, state, duration, mimeType and sampleRate take no part in
     * the comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as AudioInfo

        if (encoding != other.encoding) return false
        if (sampleRateHertz != other.sampleRateHertz) return false
        if (languageCode != other.languageCode) return false
        if (translateCode != other.translateCode) return false
        if (enableWordTimeOffsets != other.enableWordTimeOffsets) return false
        if (!audioContent.contentEquals(other.audioContent)) return false
        return interimResults == other.interimResults
    }

    /**
     * Mixes the same fields as equals, in the same order, so equal instances hash alike.
     * languageCode is a var, so changing it after the object is used as a hash key changes its
     * hash.
     */
    override fun hashCode(): Int {
        var result = encoding.hashCode()
        result = 31 * result + sampleRateHertz
        result = 31 * result + languageCode.hashCode()
        result = 31 * result + (translateCode?.hashCode() ?: 0)
        result = 31 * result + enableWordTimeOffsets.hashCode()
        result = 31 * result + audioContent.contentHashCode()
        result = 31 * result + interimResults.hashCode()
        return result
    }
}
