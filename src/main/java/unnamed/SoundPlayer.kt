/*
 * Opens the asset's file descriptor, hands it to a new MediaPlayer and starts playback at once, on
 * the calling thread.
 */
package unnamed

import android.content.Context
import android.media.MediaPlayer

/**
 * Plays a short sound from the app's assets (e.g. "ogg/VideoStop.ogg"). A missing asset plays nothing.
 */
object SoundPlayer {
    fun play(context: Context, asset: String) {
        try {
            // use closes the asset descriptor after prepare and start. MediaPlayer allows the
            // caller to close the descriptor once setDataSource has returned.
            context.assets.openFd(asset).use { fd ->
                val player = MediaPlayer()
                try {
                    player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    // The player releases itself when the sound finishes, so nothing here keeps a
                    // reference to it.
                    player.setOnCompletionListener { it.release() }
                    player.prepare()
                    player.start()
                } catch (e: Exception) {
                    // A failed setup releases the player at once and rethrows, leaving the logging
                    // to the outer catch.
                    player.release()
                    throw e
                }
            }
        } catch (e: Exception) {
            // Every failure, a missing asset included, is only logged; the caller never sees an
            // exception.
            Logger3.debug("SoundPlayer", "play $asset: ${e.message}")
        }
    }
}
