/*
 * Binds one language row: label, click listener, highlight colours and the ensure button, driven
 * by mustHide and translationHide.
 */
package unnamed

import android.view.View
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.widget.MyViewOutlineProvider

class TranslationViewHolder(val binding: ItemBinding) : BaseViewHolder(binding) {

    init {
        applyOutlineProvider(MyViewOutlineProvider(radiusDp = 10), binding.ensureBtn)
        setRippleForeground(binding.ensureBtn.context,binding.ensureBtn)

    }


    fun bind(
        lang: String?,
        listener: ItemClickListener?,
        mustHide: Boolean,
        translationHide: Int?
    ) {
        // Clears the row listener first so a reused holder keeps no earlier click; a null lang
        // only blanks the text.
        binding.root.setOnClickListener(null)
        if (lang==null) {
            binding.textView.text = ""
            return
        }
        val ctx = binding.root.context

        val row1 = LanguageNames.localizedName(ctx.resources,lang)
        val row2 = LanguageNames.nativeName(ctx.resources, lang)

        // Differing names combine, e.g. row2 Deutsch and row1 German give Deutsch(German).
        if (row1 != row2) {
            "$row2($row1)"
        } else {
            row1
        }.also {
            binding.textView.text = it
        }
        listener?.let { itemListener ->
            binding.root.setOnClickListener {
                itemListener.onItemClick(lang)
            }
        }

        val color: Int
        val checkedColor: Int
        // Highlight needs mustHide together with translationHide 1 or 2.
        if (mustHide && (translationHide == 1 || translationHide == 2)) {
            color = ColorUtils.getColor(ctx, R.color.colorPrimary)
            checkedColor = ColorUtils.getColorWithAlpha(ctx, R.color.color_48C9FF, 0.1f)
        } else {
            color = ColorUtils.getColor(ctx, R.color.color_222222)
            checkedColor = ColorUtils.getColor(ctx, R.color.white)
        }
        binding.root.setBackgroundColor(checkedColor)
        binding.textView.setTextColor(color)


        // The button shows only for translationHide 2 with mustHide; hidden, its listener is
        // dropped.
        if (translationHide==2){
            binding.ensureBtn.visibility=if (mustHide){
                View.VISIBLE
            }else{
                View.GONE
            }
            if (binding.ensureBtn.visibility==View.VISIBLE){
                binding.ensureBtn.setOnClickListener {
                    listener?.onItemClickEnsure(lang)
                }
            }else{
                binding.ensureBtn.setOnClickListener (null)
            }

        }else{
            binding.ensureBtn.visibility=View.GONE
        }

    }


}
