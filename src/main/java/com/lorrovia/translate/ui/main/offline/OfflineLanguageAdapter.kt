/*
 * Shows a RecyclerView list that mixes offline language rows with auto-language rows. Each list
 * item is a pair: its first value picks the row type and its second is the data to show. Type 200
 * (ITEM) rows show a download, progress or delete state for an OfflineLanguageModel. Every other
 * type gets a plain title row, and that row is clickable only when its text matches the
 * auto-language label. All clicks are passed to the owning OfflineLanguageFragment through a weak
 * reference, so the adapter does not keep the fragment alive.
 */
package com.lorrovia.translate.ui.main.offline

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lorrovia.dictionary.translate.R

import java.lang.ref.WeakReference
import java.util.Locale

import unnamed.ItemAutoLanguageBinding
import unnamed.ItemOfflineLanguageBinding
import unnamed.NetworkUtils

/**
 * The list differ works on Pair<Int, Any> items and uses the supplied callback to compare old and
 * new lists.
 */
class OfflineLanguageAdapter(
    diffCallback: DiffUtil.ItemCallback<Pair<Int, Any>>,
    offlineLanguageFragment: OfflineLanguageFragment
) : ListAdapter<Pair<Int, Any>, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * Created from the first parent's context and then reused by every later holder.
     */
    var inflater: LayoutInflater? = null
    /**
     * If the fragment has been collected, get() returns null and clicks are ignored.
     */
    val fragmentRef: WeakReference<OfflineLanguageFragment> = WeakReference(offlineLanguageFragment)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        inflater = inflater ?: LayoutInflater.from(parent.context)
        // Any viewType other than ITEM, including AUTO_LANGUAGE, is inflated as an auto-language
        // row.
        return when (viewType) {
            ITEM -> {
                val binding = ItemOfflineLanguageBinding.inflate(inflater!!, parent, false)
                ContentHolder(binding)
            }
            else -> {
                val binding = ItemAutoLanguageBinding.inflate(inflater!!, parent, false)
                AutoLanguageHolder(binding)
            }
        }
    }

    inner class ContentHolder(val binding: ItemOfflineLanguageBinding) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        /**
         * Set by bindData before the click listeners are attached, so the handlers act on the
         * model bound most recently to this recycled holder.
         */
        lateinit var offlineLanguageModel: OfflineLanguageModel
        fun bindData(model: OfflineLanguageModel) {
            val tvName = binding.tvTitle
            val imgStateIcon = binding.ivState
            val progressBar = binding.progressBar

            offlineLanguageModel = model
            // The title is the language name in the device's default locale; for example, the tag
            // "fr" gives "French" on an English device.
            tvName.text = Locale.forLanguageTag(model.languageTag).displayLanguage
            binding.root.setOnClickListener(this)
            // The icon starts out non-clickable on each bind. Only the delete branch attaches a
            // listener, and setOnClickListener makes the view clickable again.
            imgStateIcon.setClickable(false)
            // 1 shows progress, 2 allows deleting (except English), 0 and 3 offer the download icon
            if (model.downloadState == 0) {
                progressBar.setVisibility(View.GONE)
                imgStateIcon.setImageResource(R.drawable.ot_ic_cloud_download)
                imgStateIcon.setVisibility(View.VISIBLE)
            } else if (model.downloadState == 1) {
                progressBar.setVisibility(View.VISIBLE)
                imgStateIcon.setVisibility(View.GONE)
            } else if (model.downloadState == 2) {
                progressBar.setVisibility(View.GONE)
                // Only the language subtag is compared, so "en-US" also counts as English and
                // never offers delete.
                if (Locale.forLanguageTag(offlineLanguageModel.languageTag).language == Locale.ENGLISH.language) {
                    // Clearing the image stops a recycled holder from showing an icon left over
                    // from an earlier row.
                    imgStateIcon.setImageResource(0)
                    imgStateIcon.setVisibility(View.GONE)
                } else {
                    imgStateIcon.setImageResource(R.drawable.ot_ic_delete_offline)
                    imgStateIcon.setOnClickListener(::onDeleteClick)
                    imgStateIcon.setVisibility(View.VISIBLE)
                }
            } else if (model.downloadState == 3) {
                progressBar.setVisibility(View.GONE)
                imgStateIcon.setImageResource(R.drawable.ot_ic_cloud_download)
                imgStateIcon.setVisibility(View.VISIBLE)
            }
        }

        override fun onClick(view: View?) {
            // The row click is forwarded only when the clicked view's id is R.id.list_item.
            if (view?.getId() == R.id.list_item) {
                val fragment = fragmentRef.get()
                fragment?.onItemClick(offlineLanguageModel)
            }
        }

        fun onDeleteClick(view: View) {
            val fragment = fragmentRef.get()
            fragment?.onDeleteClick(offlineLanguageModel)
        }
    }

    /**
     * Shows the payload's toString() as the title, so any object type can be shown in this row.
     */
    inner class AutoLanguageHolder(val binding: ItemAutoLanguageBinding) : RecyclerView.ViewHolder(binding.root) {
        val context: Context = binding.root.context

        fun bind(any: Any) {
            val resources = context.resources
            // The label is looked up again on every bind and compared by exact string equality.
            val autoLanguage: String = NetworkUtils.getString(
                resources,
                R.string.auto_language
            )
            val s = any.toString()
            binding.tvTitle.text = s
            // Only the row whose text equals the label gets a click handler and a ripple. Other
            // rows have both cleared because recycled holders keep the views' earlier listener and
            // background.
            if (s == autoLanguage) {
                binding.root.setOnClickListener(::onAutoLanguageClick)
                binding.root.setBackgroundResource(R.drawable.ot_ripple_white_bg)
            } else {
                binding.root.setOnClickListener(null)
                binding.root.setBackgroundResource(0)
            }
        }

        fun onAutoLanguageClick(view: View) {
            val fragment = fragmentRef.get()
            fragment?.onAutoLanguageClick()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The view type comes straight from the pair, so the type constants below must match what
        // the item producer writes.
        return getItem(position).first
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // A type that is neither ITEM nor AUTO_LANGUAGE still gets a holder from
        // onCreateViewHolder but is not bound here.
        when (getItemViewType(position)) {
            ITEM -> {
                // An ITEM pair must carry an OfflineLanguageModel; any other payload throws a
                // ClassCastException.
                val holder = holder as OfflineLanguageAdapter.ContentHolder
                val data = item.second
                holder.bindData(data as OfflineLanguageModel)
            }
            AUTO_LANGUAGE -> {
                val autoLanguageHolder = holder as OfflineLanguageAdapter.AutoLanguageHolder
                autoLanguageHolder.bind(item.second)
            }
        }
    }

    companion object {
        const val AUTO_LANGUAGE = 100
        const val ITEM = 200
    }
}
