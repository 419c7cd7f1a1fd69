/*
 * Sends text to other apps through an ACTION_SEND chooser; share is just another name for
 * shareText.
 */
package unnamed

import android.app.Activity
import android.content.Intent

/** Shares plain text through the system chooser. */
object ShareHelper {
    fun shareText(activity: Activity, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser is started from the given activity and shows no title, since null is passed.
        activity.startActivity(Intent.createChooser(intent, null))
    }

    fun share(activity: Activity, text: String) = shareText(activity, text)
}
