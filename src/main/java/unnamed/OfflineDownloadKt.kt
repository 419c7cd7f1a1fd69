package unnamed

import android.content.Context
import android.content.Intent
import android.os.StatFs
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.mlkit.nl.translate.TranslateRemoteModel

/** Free space of the app's files storage, in MB. */
fun availableStorageMb(context: Context): Long = StatFs(context.filesDir.path).availableBytes / (1024 * 1024)

/**
 * Tells the language lists that these models are on the device: one local broadcast a language,
 * with its code in "code".
 */
fun notifyDownloadSucceeded(context: Context, models: List<TranslateRemoteModel>) =
    notifyDownload(context, "ACTION_LANGUAGE_DOWNLOAD_SUCCESS", models)

fun notifyDownloadFailed(context: Context, models: List<TranslateRemoteModel>) =
    notifyDownload(context, "ACTION_LANGUAGE_DOWNLOAD_FAILED", models)

private fun notifyDownload(context: Context, action: String, models: List<TranslateRemoteModel>) {
    val manager = LocalBroadcastManager.getInstance(context)
    models.forEach { manager.sendBroadcast(Intent(action).putExtra("code", it.language)) }
}
