/*
 * Binds the favorites screen layout and its toolbar as two binding objects: inflate creates the
 * view tree, bind looks up each child by id, and the toolbar child is itself passed to
 * FavoritesToolbarBinding.bind, so its title and three buttons are reached through
 * binding.toolbar. Nothing here holds state beyond the view references.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_favorites.xml (FavoritesActivity). */
class ActivityFavoritesBinding private constructor(
    private val rootView: View,
    val toolbar: FavoritesToolbarBinding,
    val emptyViewStub: ViewStub,
    val recyclerFavorites: RecyclerView,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityFavoritesBinding {
            // Always inflates with attachToRoot false, so the layout's own root comes back; the
            // parent, when given, still supplies layout params, and the root is added by hand only
            // when attachToParent is true.
            val root = inflater.inflate(R.layout.activity_favorites, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Arguments are evaluated in order, so a missing toolbar id throws before the stub and
         * list are looked up.
         */
        @JvmStatic
        fun bind(root: View): ActivityFavoritesBinding = ActivityFavoritesBinding(
            root,
            FavoritesToolbarBinding.bind(ViewCompat.requireViewById(root, R.id.toolbar)),
            ViewCompat.requireViewById(root, R.id.empty_view_stub),
            ViewCompat.requireViewById(root, R.id.recycler_favorites),
        )
    }
}

/** View binding of layout/favorites_toolbar.xml. */
class FavoritesToolbarBinding private constructor(
    private val rootView: View,
    val tvTitle: TextView,
    val btnBack: ImageView,
    val btnRight: ImageView,
    val btnMore: ImageView,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun bind(root: View): FavoritesToolbarBinding = FavoritesToolbarBinding(
            root,
            ViewCompat.requireViewById(root, R.id.tv_title),
            ViewCompat.requireViewById(root, R.id.btn_back),
            ViewCompat.requireViewById(root, R.id.btn_right),
            ViewCompat.requireViewById(root, R.id.btn_more),
        )
    }
}
