/*
 * Binds the sheet activity layout, whose one named child is the FrameLayout that sheet content
 * goes into.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_sheet.xml (SheetActivity). */
class ActivitySheetBinding private constructor(
    private val rootView: View,
    val sheetContainer: FrameLayout
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivitySheetBinding {
            // attachToRoot stays false so inflate returns the layout's own root rather than the
            // parent; attaching is done afterwards only when asked and a parent is given.
            val root = inflater.inflate(R.layout.activity_sheet, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): ActivitySheetBinding =
            ActivitySheetBinding(root, ViewCompat.requireViewById(root, R.id.sheet_container))
    }
}
