/*
 * Reports whether the context is in landscape, through the context's isLandscape extension.
 */
package unnamed

import android.content.Context

object OrientationUtils {
    fun isLandscape(context: Context): Boolean = context.isLandscape
}
