package unnamed

import android.net.Uri

/**
 * The app's bare scheme link: opening the app by it goes through the splash first.
 */
object ProtocolLink {
    const val SCHEME = "endi"
    const val HOST = "com.lorrovia.dictionary"

    fun uri(): Uri = Uri.parse("$SCHEME://$HOST")
}
