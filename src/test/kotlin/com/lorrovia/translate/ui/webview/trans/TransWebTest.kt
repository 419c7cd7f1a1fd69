package com.lorrovia.translate.ui.webview.trans

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dashboard.language.SheetActivity
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView
import stubs.server.AppServerStub
import java.net.InetSocketAddress
import testing.AppRunner

/** Web page translation: the page through the app server's web translation in the WebView. */
@RunWith(AppRunner::class)
@Config(application = Application::class)
class TransWebTest {
    private lateinit var app: Application
    private lateinit var server: AppServerStub
    // A web site on this machine.
    private val site = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val page = "<html><body><p>the dog</p><a href=\"/cat\">the cat</a></body></html>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        start()
    }
    private val pageUrl get() = "http://localhost:${site.address.port}/"

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        server = AppServerStub().useForApp()
    }

    @After
    fun tearDown() {
        server.close()
        site.stop(0)
    }

    /** The app server's web translation of [url] into [to], as the WebView was asked to load it. */
    private fun assertProxied(url: String, to: String, loaded: String?) {
        val uri = Uri.parse(loaded)
        assertEquals("${server.baseUrl}text/web/translate/v1", loaded!!.substringBefore("?"))
        assertEquals(setOf("url", "to"), uri.queryParameterNames)
        assertEquals(url, uri.getQueryParameter("url"))
        assertEquals(to, uri.getQueryParameter("to"))
    }

    private fun open(intent: Intent): TransWebActivity {
        val activity = Robolectric.buildActivity(TransWebActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun launcher(): Activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun WebView.loaded() = shadowOf(this).lastLoadedUrl

    // What the browser does when the page it was asked for has loaded: a history entry, progress 100.
    private fun WebView.pageLoaded() {
        shadowOf(this).pushEntryToHistory(loaded())
        shadowOf(this).webChromeClient.onProgressChanged(this, 100)
    }

    @Test
    fun j35_urlLoadsTranslatedPage_linksBackForwardLanguage() {
        // Selected text that is a URL (ActionActivity) opens the page translated into Spanish.
        val launcher = launcher()
        TransWebActivity.launchFromActivity(launcher, pageUrl, "es", "select")
        val activity = open(shadowOf(launcher).nextStartedActivity)
        val web = activity.requireViewById<WebView>(R.id.web_view)
        assertProxied(pageUrl, "es", web.loaded())
        web.pageLoaded()
        // What the browser gets there: the page with its text translated by the server.
        val body = OkHttpClient().newCall(Request.Builder().url(web.loaded()!!).build()).execute().body!!.string()
        assertTrue(body, body.contains("<p>el perro</p>") && body.contains("el gato"))

        // A link is followed through the web translation too; back and forward move in the history.
        val client: WebViewClient = shadowOf(web).webViewClient
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${pageUrl}cat")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(client.shouldOverrideUrlLoading(web, link))
        assertProxied("${pageUrl}cat", "es", web.loaded())
        web.pageLoaded()
        val back = activity.requireViewById<View>(R.id.option_back)
        val forward = activity.requireViewById<View>(R.id.option_forward)
        assertTrue(back.isEnabled)
        back.performClick()
        assertProxied(pageUrl, "es", web.url)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertTrue(forward.isEnabled)
        forward.performClick()
        assertProxied("${pageUrl}cat", "es", web.url)

        // Share.
        activity.requireViewById<View>(R.id.option_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        // Another target language from the picker reloads the page in it.
        activity.requireViewById<View>(R.id.option_language).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(SheetActivity::class.java.name, pick.component?.className)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("data", "fr"))
        shadowOf(Looper.getMainLooper()).idle()
        assertProxied("${pageUrl}cat", "fr", web.loaded())
    }

    @Test
    fun j35_networkErrorThenRetry() {
        val activity = open(TransWebActivity.createIntent(app, pageUrl, "de", "clipboard", null))
        val web = activity.requireViewById<WebView>(R.id.web_view)
        val chrome = shadowOf(web).webChromeClient
        // The browser reports the page failing to load.
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", web.url)
        chrome.onProgressChanged(web, 100)
        val retry = activity.requireViewById<View>(R.id.error_retry)
        assertTrue(retry.isShown)

        // Retry loads the page again; the error view goes once it loads.
        ShadowWebView::class.java.getDeclaredField("lastUrl").apply { isAccessible = true }.set(shadowOf(web), null)
        retry.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertProxied(pageUrl, "de", web.loaded())
        chrome.onProgressChanged(web, 50)
        assertTrue(!retry.isShown)
    }

    @Test
    fun j35_sharedUrlAndSharedText() {
        // A shared URL is translated into the device's language.
        val shareUrl = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pageUrl)
        val web = open(shareUrl.setClass(app, TransWebActivity::class.java)).requireViewById<WebView>(R.id.web_view)
        assertProxied(pageUrl, "en", web.loaded())

        // Shared text that is not a URL goes to the dictionary deep link, and the page closes.
        val shareText = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "good dog")
        val activity = open(shareText.setClass(app, TransWebActivity::class.java))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("hitranslate://app.example/dictionaryv2?flag=2&text=good+dog", next.dataString)
        assertTrue(activity.isFinishing)
    }
}
