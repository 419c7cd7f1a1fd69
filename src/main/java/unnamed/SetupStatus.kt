package unnamed

import android.content.Context

object SetupStatus {

    /**
     * The setup guide sets up the overlay permission, so setup is complete once it is granted.
     */
    fun isSetupComplete(context: Context): Boolean = OverlayChecker.isGranted(context)
}
