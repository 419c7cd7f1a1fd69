package unnamed

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Pads every item by horizontal on both sides and by vertical at the top; the last item also at
 * the bottom.
 */
class SpacingItemDecoration(
    private val horizontal: Int,
    private val vertical: Int,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = horizontal
        outRect.right = horizontal
        outRect.top = vertical
        outRect.bottom = if (position == state.itemCount - 1) vertical else 0
    }
}
