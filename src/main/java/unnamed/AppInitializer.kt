package unnamed

import android.app.Application
import androidx.startup.AppInitializer as StartupAppInitializer
import com.lorrovia.translate.initializer.AppInitializer as AppStartupInitializer

object AppInitializer {

    /**
     * Runs the app's startup initializer (and its dependencies) if androidx.startup has not
     * already run it; a second call does nothing.
     */
    fun start(app: Application) {
        StartupAppInitializer.getInstance(app).initializeComponent(AppStartupInitializer::class.java)
    }
}
