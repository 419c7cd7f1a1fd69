package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.language.LanguageViewModel
import java.util.Locale

/**
 * The rows of a language list, in two forms:
 * - the picker's (LanguageFragment): [LanguageInfo] items of its view model; a tap picks the
 *   language, the download button asks for the offline model;
 * - the single list's (SingleLanguageFragment): language codes, the recent ones first; a tap goes
 *   to the [ItemClickListener], and in the confirm modes it only selects the row.
 */
class LanguageAdapter(
    context: Context?,
    diffCallback: DiffUtil.ItemCallback<LanguageInfo>,
    private val viewModel: LanguageViewModel?,
) : ListAdapter<LanguageInfo, LanguageAdapter.Holder>(diffCallback) {

    private var listener: ItemClickListener? = null
    private var recent: List<String> = emptyList()
    private var ensureType: Int? = null

    constructor(languages: ArrayList<String>?, listener: ItemClickListener, recent: ArrayList<String>?) :
        this(null, SAME_CODE, null) {
        this.listener = listener
        this.recent = recent ?: emptyList()
        updateItems(this.recent + (languages ?: emptyList()))
    }

    fun setListener(listener: ItemClickListener?) {
        this.listener = listener
    }

    /** Shows these codes, the recent ones among them first (a search keeps only the codes it matched). */
    fun updateItems(languages: List<String>?) {
        val selected = selectedItem()
        val codes = languages ?: emptyList()
        submitList((recent.filter { it in codes } + codes.filter { it !in recent }).map { code ->
            val locale = Locale.forLanguageTag(code)
            LanguageInfo(
                type = if (code in recent) 1 else 0,
                languageCode = code,
                canDownload = false,
                isSelected = code == selected,
                displayNameSystem = locale.displayName,
                displayNameLocal = locale.getDisplayName(locale),
            )
        })
    }

    fun selectedItem(): String? = currentList.firstOrNull { it.isSelected }?.languageCode

    /** Selects one row; [type] is the confirm mode (2 shows the row's own confirm button). */
    fun selectItem(code: String, type: Int?) {
        ensureType = type
        currentList.forEach { it.isSelected = it.languageCode == code }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.lang_item_language, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val info = getItem(position)
        val system = info.displayNameSystem
        val local = info.displayNameLocal
        // "German(Deutsch)", or the name once when both are equal.
        holder.name.text = if (system == local) local else "$system($local)"
        holder.selected.visibility = if (info.isSelected) View.VISIBLE else View.GONE
        holder.download.visibility =
            if (viewModel != null && info.canDownload && info.isDownloading == 0) View.VISIBLE else View.GONE
        holder.download.setOnClickListener { viewModel?.onClickDownload(info) }
        holder.ensure.visibility = if (ensureType == 2 && info.isSelected) View.VISIBLE else View.GONE
        holder.ensure.setOnClickListener { listener?.onItemClickEnsure(info.languageCode) }
        holder.itemView.setOnClickListener {
            viewModel?.onItemClick(info)
            listener?.onItemClick(info.languageCode)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = ViewCompat.requireViewById(view, R.id.tv_language_name)
        val ensure: TextView = ViewCompat.requireViewById(view, R.id.tv_item_ensure)
        val download: ImageView = ViewCompat.requireViewById(view, R.id.iv_download)
        val selected: ImageView = ViewCompat.requireViewById(view, R.id.iv_selected)
    }

    companion object {
        private val SAME_CODE = object : DiffUtil.ItemCallback<LanguageInfo>() {
            override fun areItemsTheSame(oldItem: LanguageInfo, newItem: LanguageInfo) =
                oldItem.languageCode == newItem.languageCode && oldItem.type == newItem.type

            override fun areContentsTheSame(oldItem: LanguageInfo, newItem: LanguageInfo) = oldItem == newItem
        }
    }
}
