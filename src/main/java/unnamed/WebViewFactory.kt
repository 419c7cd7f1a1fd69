/*
 * Builds a CustomWebView for a history entry and renders the entry's stored target text as HTML.
 * As a Function1<Context, CustomWebView>, an instance can go to any code that needs a view factory
 * taking a context.
 */
package unnamed

import android.content.Context
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.main.view.CustomWebView

internal class WebViewFactory(
    private val history: DictionaryHistory
) : Function1<Context, CustomWebView> {
    override fun invoke(context: Context): CustomWebView = createWebView(context)

    fun createWebView(context: Context): CustomWebView = CustomWebView(context).apply {
        settings.apply {
            cacheMode = -1
            allowContentAccess = false
            allowFileAccess = false
            blockNetworkLoads = false
            blockNetworkImage = false
            databaseEnabled = true
            domStorageEnabled = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }
        // With a null base URL the page loads as about:blank. targetText must be non-null here, or
        // !! throws NullPointerException.
        loadDataWithBaseURL(
            null,
            history.targetText!!,
            "text/html",
            "UTF-8",
            null,
        )
    }
}
