package unnamed

import com.lorrovia.dictionary.http.ApiService

/**
 * Another name for the app server's service; ServiceLocator2 holds it.
 */
object ApiClient {
    fun getService(): ApiService = ServiceLocator2.apiService()
}
