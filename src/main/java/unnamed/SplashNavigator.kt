package unnamed

import android.app.Activity
import android.content.Intent
import com.lorrovia.translate.WelcomeActivity

/**
 * Sends the user back through the splash, which routes to the setup guide or the main screen.
 */
object SplashNavigator {

    fun open(activity: Activity) {
        // No data goes along, so the main screen started by the splash does not open it again.
        activity.startActivity(Intent(activity, WelcomeActivity::class.java))
        activity.finish()
    }
}
