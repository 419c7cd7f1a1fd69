/*
 * Opens an app's store listing, first through the market scheme that an installed store app
 * handles. If starting that throws, it tries the web listing instead, and a second failure is only
 * printed.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens an app's page in the store app, or in the browser when no store app handles it.
 */
object AppStoreNavigator {
    fun openStorePage(context: Context, packageName: String) {
        try {
            context.startActivity(storeIntent(context, "market://details?id=$packageName"))
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                context.startActivity(
                    storeIntent(context, "https://play.google.com/store/apps/details?id=$packageName"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun openStore(context: Context, packageName: String) = openStorePage(context, packageName)

    private fun storeIntent(context: Context, uri: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or startActivity
            // throws.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
}
