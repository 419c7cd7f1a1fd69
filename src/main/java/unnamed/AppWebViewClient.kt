package unnamed

import android.webkit.WebViewClient

/** The app's WebViewClient: pages and their links open inside the WebView. */
open class AppWebViewClient : WebViewClient()
