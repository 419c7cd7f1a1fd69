/*
 * Click callback that stores the clicked view into the given state through setView.
 */
package unnamed

import android.view.View

class ViewClickListener(
    private val state: dd3
) : ViewCallbackRegistry.ViewClickCallback {
    override fun onClick(view: View) {
        setView(state, view)
    }
}
