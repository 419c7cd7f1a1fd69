package unnamed

import android.content.Context

/**
 * The ads' configuration. With the plain ad stand-ins (no ad network) there is nothing to fetch,
 * so loading only records that it ran.
 */
object ConfigManager {

    private val config = Config()

    fun getConfig(): Config = config

    class Config {
        @Volatile
        var isLoaded = false
            private set

        fun load(context: Context) {
            isLoaded = true
        }
    }
}
