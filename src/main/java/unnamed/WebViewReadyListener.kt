/*
 * Callback taking a created CustomWebView; its body is empty, so invoking it changes nothing.
 */
package unnamed

import com.lorrovia.translate.ui.main.view.CustomWebView

internal object WebViewReadyListener : Function1<CustomWebView, Unit> {
    override fun invoke(webView: CustomWebView) = onWebViewCreated(webView)

    fun onWebViewCreated(webView: CustomWebView) {}
}
