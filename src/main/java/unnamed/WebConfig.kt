package unnamed

/**
 * Where the app server's web page translation lives (TransViewModel appends
 * "text/web/translate/v1?url=...&to=..." to it): the app server's base URL, the one setting
 * "app.server.url" read by ApiUrls.
 */
object WebConfig {
    fun baseUrl(): String {
        val url = ApiUrls.baseUrl
        // The path is appended directly, so the base always ends with a slash.
        return if (url.endsWith("/")) url else "$url/"
    }
}
