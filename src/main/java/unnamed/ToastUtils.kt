/*
 * Shows a string resource as a short toast in the given context, with no state kept.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** A short toast. */
object ToastUtils {
    fun showToast(context: Context, @StringRes resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }
}
