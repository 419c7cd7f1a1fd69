package unnamed

import android.content.Context
import android.content.Intent
import com.lorrovia.dictionary.translate.R

/** Intents that point other apps at this app. */
object AppIntentUtils {

    /** Opens the share sheet with the app's name and its store page. */
    fun shareApp(context: Context) {
        val text = context.getString(R.string.app_name) +
                " https://play.google.com/store/apps/details?id=" + context.packageName
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, null)
        // A non-Activity context needs a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun Context.shareApp() = AppIntentUtils.shareApp(this)
