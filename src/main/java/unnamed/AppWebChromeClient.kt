package unnamed

import android.app.Activity
import android.webkit.WebChromeClient

/** The app's WebChromeClient for pages shown in [activity]. */
open class AppWebChromeClient(protected val activity: Activity) : WebChromeClient()
