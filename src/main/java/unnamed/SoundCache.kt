/*
 * Plays a sound from a URI, first downloading it into the app cache directory when no cached copy
 * exists. Cached files are named by the URI's hashCode, so isCached, getCacheFile and
 * startDownload all resolve the same path. A companion-level list of pending URIs keeps the same
 * URI from being fetched twice at once. startDownload adds the URI to that list before launching a
 * coroutine and removes it on success or failure. When the sound is not cached, playSound installs
 * a callback that calls playSound again once the download reports result 0, and that second call
 * then plays from the cache.
 */
package unnamed

import android.content.Context
import android.media.SoundPool
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SoundCache {
    companion object {
        /**
         * Held in the companion, so every SoundCache instance sees the same set of in-flight
         * downloads.
         */
        val pendingUris = ArrayList<String>()
        val cacheHelper = CacheLookup()
    }

    interface DownloadCallback {
        fun onDownloadResult(uri: String, result: Int)
    }

    /**
     * Holds one callback per instance, and each uncached playSound call replaces the previous one,
     * so only the latest request is notified.
     */
    var callback: DownloadCallback? = null

    class CacheLookup {
        fun isCached(context: Context, uri: String): Boolean {
            return File(context.cacheDir, uri.hashCode().toString()).exists()
        }

        fun getCacheFile(context: Context, uri: String): File {
            return File(context.cacheDir, uri.hashCode().toString())
        }
    }

    fun playSound(context: Context, uri: String) {
        if (cacheHelper.isCached(context, uri)) {
            // A new pool with up to three streams is built on each call, and playback waits for
            // the load-complete listener because load returns before the sample is ready.
            val soundPool = SoundPool.Builder().setMaxStreams(3).build()
            soundPool.setOnLoadCompleteListener { soundPool, sampleId, status ->
                soundPool.play(sampleId, 1f, 1f, 1, 0, 1f)
            }
            soundPool.load(cacheHelper.getCacheFile(context, uri).path, 1)
        } else {
            if (pendingUris.contains(uri)) {
                // we are already trying to download that file
                // as soon as it is ready, it will be loaded
                callback = object : DownloadCallback {
                    override fun onDownloadResult(uri: String, result: Int) {
                        // startDownload reports 0 for success and 1 for any exception.
                        if (result == 0) {
                            playSound(context, uri)
                        }
                    }
                }
            } else {
                startDownload(context, uri)
                callback = object : DownloadCallback {
                    override fun onDownloadResult(uri: String, result: Int) {
                        if (result == 0) {
                            playSound(context, uri)
                        }
                    }
                }
            }
        }
    }

    fun startDownload(context: Context, uri: String) {
        val file = File(context.cacheDir, uri.hashCode().toString())
        // Skips the launch when the file already exists or the same URI is still being fetched.
        if (!file.exists() && !pendingUris.contains(uri)) {
            pendingUris.add(uri)
            CoroutineScope(DispatcherProvider.get()).launch {
                try {
                    val url = URL(uri)
                    val urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
                    urlConnection.connect()
                    val stream = urlConnection.getInputStream()
                    // A length of zero, or -1 when the server does not send one, is treated as
                    // failure, and the catch block deletes the file.
                    if (urlConnection.contentLength <= 0) {
                        throw RuntimeException("file empty ")
                    }
                    if (stream != null) {
                        val fos = FileOutputStream(file)
                        val buffer = ByteArray(1024)
                        var len = 0
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while (stream.read(buffer).also { len = it } != -1) {
                            fos.write(buffer, 0, len)
                        }
                        fos.close()
                        Log.i("DOWNLOAD", "download success")
                        stream.close()
                        // The file is fully written before the callback runs, so the playSound it
                        // triggers finds it cached.
                        pendingUris.remove(uri)
                        callback?.onDownloadResult(uri, 0)
                    } else {
                        throw RuntimeException("stream is null")
                    }
                } catch (e: Exception) {
                    // Removing the URI and the partial file on failure lets a later call start the
                    // download again.
                    file.delete()
                    pendingUris.remove(uri)
                    callback?.onDownloadResult(uri, 1)
                }

            }
        }
    }
}
