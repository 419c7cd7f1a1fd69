package unnamed

import android.content.Context

/**
 * The app server's addresses. The base URL is the one setting "app.server.url" (a system property),
 * which the start command and the tests point at the stand-in server.
 */
object ApiUrls {
    private const val DEFAULT_BASE_URL = "https://api.translasion.com/"

    val baseUrl: String get() = System.getProperty("app.server.url", DEFAULT_BASE_URL)

    fun translateUrl(context: Context): String = baseUrl + "v2/translate"
}
