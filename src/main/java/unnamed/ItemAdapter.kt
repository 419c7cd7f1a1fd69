/*
 * Lists the word-list options, each with a title and a radio button, and sends taps to
 * LockscreenDictionaryViewModel. setItems replaces the list and redraws every row. Each row's
 * checked and enabled state come straight from its WordItem, so the view model changes the
 * selection by passing in new items.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.dictionary.translate.R

/**
 * The word lists of the lock-screen settings; a tap chooses the list through the view model.
 * Rows are disabled while the lock screen is off.
 */
class ItemAdapter(
    list: List<WordItem>,
    private val viewModel: LockscreenDictionaryViewModel?,
) : RecyclerView.Adapter<ItemAdapter.Holder>() {

    /**
     * Replaced whole by setItems; the adapter never edits it in place.
     */
    private var items: List<WordItem> = list

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = ViewCompat.requireViewById(view, R.id.title)
        val check: RadioButton = ViewCompat.requireViewById(view, R.id.check)
    }

    fun getItem(position: Int): WordItem? = items.getOrNull(position)

    fun setItems(list: List<WordItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_lock_screen_word, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // titleRes is a string resource id, so setText(Int) looks the text up in resources.
        holder.title.setText(item.titleRes)
        holder.check.isChecked = item.isChecked
        // A row whose item is not covered is disabled and drawn at half opacity; a covered row is
        // enabled and fully opaque.
        holder.itemView.isEnabled = item.isCovered
        holder.itemView.alpha = if (item.isCovered) 1f else 0.5f
        holder.itemView.setOnClickListener {
            // bindingAdapterPosition is read at tap time. It gives the row's current position, or
            // RecyclerView.NO_POSITION (-1) if the row is no longer bound.
            viewModel?.onOptionClicked(it.context, item, holder.bindingAdapterPosition)
        }
    }
}
