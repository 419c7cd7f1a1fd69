/*
 * Binds the permissions screen layout: inflate creates the root view and passes it to bind, which
 * looks up three text buttons, two checkable buttons and a constraint-layout group by id and keeps
 * them beside the root.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/permissions_fragment.xml (PermissionsFragment). */
class PermissionsFragmentBinding private constructor(
    private val rootView: View,
    val btnOverlay: TextView,
    val btnAccessibility: TextView,
    val btnPermission: TextView,
    val cbPermissionsSuspension: CompoundButton,
    val cbPermissionsAccessibility: CompoundButton,
    val groupAccessibilityMissionItem: Group
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): PermissionsFragmentBinding {
            // attachToRoot is always false, so a parent only supplies layout params; the next line
            // attaches the view, and only when attachToParent is set and the parent is not null.
            val root = inflater.inflate(R.layout.permissions_fragment, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * requireViewById throws when an id is missing from the layout, so a mismatched layout
         * fails here at bind time.
         */
        @JvmStatic
        fun bind(root: View): PermissionsFragmentBinding = PermissionsFragmentBinding(
            root,
            ViewCompat.requireViewById(root, R.id.btn_overlay),
            ViewCompat.requireViewById(root, R.id.btn_accessibility),
            ViewCompat.requireViewById(root, R.id.btn_permission),
            ViewCompat.requireViewById(root, R.id.cb_permissions_suspension),
            ViewCompat.requireViewById(root, R.id.cb_permissions_accessibility),
            ViewCompat.requireViewById(root, R.id.group_accessibility_mission_item)
        )
    }
}
