/*
 * Keeps one Retrofit ApiService for the app server, built with short timeouts on ApiUrls.baseUrl.
 * initialize builds it eagerly. apiService builds it lazily on first use if nothing has been
 * stored yet.
 */
package unnamed

import android.app.Application
import com.lorrovia.dictionary.http.ApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Holds the app server's Retrofit service.
 */
object ServiceLocator2 {
    /**
     * Volatile, so the unlocked first read in apiService sees a service that another thread
     * stored.
     */
    @Volatile
    private var apiService: ApiService? = null

    /** Builds the service for the current base URL (App.onCreate). */
    fun initialize(app: Application) {
        apiService = create()
    }

    /**
     * Double-checked: once the service is set, the fast path skips the lock. The second check
     * inside the lock stops two threads from each building a service.
     */
    fun apiService(): ApiService = apiService ?: synchronized(this) { apiService ?: create().also { apiService = it } }

    private fun create(): ApiService {
        // A connection fails after 6 seconds, and each read after 8.
        val client = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        // The base URL is read when this runs, so a later change to ApiUrls.baseUrl only applies
        // to a service made by a new create call.
        return Retrofit.Builder()
            .baseUrl(ApiUrls.baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
