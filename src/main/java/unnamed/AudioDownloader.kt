package unnamed

import android.content.Context
import java.io.File
import java.net.URL

/**
 * Downloads a pronunciation audio into the cache, under the name SoundCache reads
 * (the URL's hashCode), so it plays without the network later.
 */
class AudioDownloader {
    // Blocking: call it off the main thread. A failed download leaves no file.
    fun download(context: Context, url: String) {
        val file = File(context.cacheDir, url.hashCode().toString())
        if (file.exists()) return
        try {
            val tmp = File(context.cacheDir, file.name + ".tmp")
            URL(url).openStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            tmp.renameTo(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
