/*
 * Shows each favourite's source text and translation in a RecyclerView and forwards taps to the
 * view model. updateData swaps the whole list and redraws every row; a null list shows no rows. A
 * translation stored as a JSON object is parsed for its translated text; any other text is shown
 * as stored.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect
import com.lorrovia.translate.ui.dictionary.info.DictionaryData

/**
 * Favourites list: source text and translation; a tap asks the view model for its history record.
 */
class FavoritesAdapter(
    private var list: List<DictionaryCollect>?,
    private val viewModel: FavoritesViewModel?,
) : RecyclerView.Adapter<FavoritesAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * !! makes holder creation fail at once if the row layout lacks these ids.
         */
        val sourceText: TextView = view.findViewById(R.id.favorite_source_text)!!
        val targetText: TextView = view.findViewById(R.id.favorite_target_text)!!
    }

    fun updateData(list: List<DictionaryCollect>?) {
        this.list = list
        // There is no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_favorites, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Leaves the row unbound when the list is null or shorter than position.
        val item = list?.getOrNull(position) ?: return
        holder.sourceText.text = item.sourceText
        holder.targetText.text = translationOf(item.targetText)
        holder.itemView.setOnClickListener {
            // Passes the application context, which outlives the row's activity while the view
            // model's coroutine runs.
            viewModel?.onItemClick(it.context.applicationContext, item)
        }
    }

    // A favourite made from a dictionary record keeps the server's JSON; show its translation
    private fun translationOf(targetText: String): String =
        if (targetText.startsWith("{")) {
            // Malformed JSON, a null result, or a missing data or translated field all give an
            // empty string; for example "{bad" shows as blank rather than as raw text.
            runCatching { Gson().fromJson(targetText, DictionaryData::class.java)?.data?.translated }
                .getOrNull() ?: ""
        } else {
            // Text with leading whitespace before '{' does not start with '{', so it is shown
            // unchanged here.
            targetText
        }
}
