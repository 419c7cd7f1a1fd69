/*
 * Shows a bottom bar with source and target language labels and, on request, a dialog with two
 * wheels for choosing new languages. show inflates the bar once and reuses it, either adding it to
 * a given container or recording the parent it already has. showOverlay fills the wheels from the
 * languages lists, hides the bar and shows the dialog, either in that same container or through
 * attachMenuView. Done turns the wheel positions back into codes, restores the bar and reports the
 * codes to the listener. removeAllViews detaches each held view and clears every reference so a
 * later show inflates afresh, while the language lists stay.
 */
package unnamed

import android.content.Context
import android.content.Context.WINDOW_SERVICE
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.lib.base.utils.MyViewOutlineProvider
import com.lorrovia.overlay.view.wheel.GTWheelView
import java.util.Locale

internal class LanguageSwitchOverlay {

    /**
     * The bottom bar. It is non-null once inflated, and getOrCreateOverlay then returns it instead
     * of inflating again.
     */
    private var rootView: View? = null
    private var listener: TranslateListener? = null
    /**
     * The codes the bar currently shows. bindOverlay and the setters set them, and Done and the
     * help action read them. "auto" marks automatic source detection.
     */
    private var srcLanguage: String? = null
    private var dstLanguage: String? = null
    /**
     * The container holding the bar. When it is null, showOverlay attaches the dialog through
     * attachMenuView instead of adding it as a child.
     */
    private var parentContainer: ViewGroup? = null

    private var floatingView: View? = null
    private var secondaryFloatingView: View? = null
    /**
     * The picker dialog, its two wheels and its Done button are all set together by bindDialog.
     */
    private var dialogView: View? = null
    private var doneButton: View? = null
    private var sourceWheel: GTWheelView? = null
    private var targetWheel: GTWheelView? = null

    private val fallbackState: LanguageState by lazy { LanguageState() }
    private val placeholderState: LanguageState by lazy { LanguageState() }
    /**
     * The source and target language lists. The dialog opens only when both have items, and
     * removeAllViews leaves them in place.
     */
    val languages: LanguageState by lazy { LanguageState() }

    /**
     * A reused bar keeps the codes it was bound with. The language arguments only label a newly
     * inflated bar, and setSrcLanguage and setDstLanguage change the labels afterwards.
     */
    fun show(
        context: Context,
        parentContainer: ViewGroup?,
        srcLanguage: String?,
        dstLanguageCode: String,
        listener: TranslateListener?,
        showSelection: Boolean
    ) {

        this.listener = listener
        Log.i("testSky", "show, srcCode:$srcLanguage, dstCode:$dstLanguageCode")
        // Cleared first and set again below when the bar is in or added to a container; showOverlay
        // uses it to choose where the dialog is attached.
        this.parentContainer = null
        var view = getOrCreateOverlay(context, srcLanguage, dstLanguageCode, showSelection)
        // A reused bar that is still attached: its parent is remembered and it is made visible
        // again, since showOverlay hides it while the dialog is open.
        if (view.parent != null) {
            this.parentContainer = view.parent as? ViewGroup
            view.visibility = View.VISIBLE
        } else {

            // A new bar is added at the bottom of the given container with the configured margin.
            // With no container it stays detached and parentContainer stays null.
            parentContainer?.let { container ->

                val lp =
                    FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        gravity = Gravity.BOTTOM
                        bottomMargin = container.context.resources.getDimensionPixelOffset(R.dimen.gt_float_bottom_margin)
                    }
                this.parentContainer = container
                container.addView(view, lp)

            }
        }
    }

    private fun ignoreClick(v: View) {
        //默认拦截点击事件
    }

    private fun onCloseIconClick(v: View) {
        sendExitBroadcast(v.context)
    }

    private fun onActionHelpClick(v: View) {
        listener?.explainInApp(v.context, srcLanguage, dstLanguage)
    }

    /**
     * The dialog opens only when selection is allowed and a listener exists to receive the result.
     */
    private fun onSrcLanguageClick(showSelection: Boolean, v: View) {
        if (listener != null && showSelection) {
            showOverlay(v.context)
        }
    }

    /**
     * Unlike the source label, the target label only needs a listener to open the dialog.
     */
    private fun onDstLanguageClick(v: View) {
        if (listener != null) {
            showOverlay(v.context)
        }
    }

    private fun onDoneClicked(v: View) {
        // With automatic detection the source wheel holds only the single auto entry, so its
        // position is not mapped to a code and "auto" is passed through.
        val srcCode = if (srcLanguage == "auto") "auto" else pickLanguageCode(sourceWheel, languages.getSourceLanguages())
        val dstCode = pickLanguageCode(targetWheel, languages.getTargetLanguages())
        // The bar is restored before the listener runs, so the callback sees the bar visible and
        // the dialog hidden.
        restoreViews()
        listener?.onSelected(srcCode, dstCode)
    }

    private fun onCloseExitClick(v: View) {
        sendExitBroadcast(v.context)
    }

    /**
     * Maps the wheel position to a code in list. A missing wheel or an out-of-range position, such
     * as the list size that indexOfLanguage returns for an unknown code, falls back to the first
     * item, and a null code falls back to "en". Example: position 3 in a 3-item list returns the
     * first item's code.
     */
    private fun pickLanguageCode(wheel: GTWheelView?, list: ArrayList<LanguageItem>): String {

        if (wheel != null) {

            val index = wheel.selectedItemPosition
            Log.i("Sky", "selected:$index, size:${list.size}")
            if (index >= 0 && index < list.size) {
                return list[index].code ?: "en"
            }
            return list.firstOrNull()?.code ?: "en"
        }

        return list.firstOrNull()?.code ?: "en"
    }

    /**
     * Refills both wheels each time the dialog opens so they reflect the current codes. It does
     * nothing unless both lists have items.
     */
    private fun populateWheels() {

        if (languages.getSourceLanguages().isEmpty()) return
        if (languages.getTargetLanguages().isEmpty()) return

        sourceWheel?.let { wheel ->

            if (srcLanguage == "auto") {

                // Automatic source shows one fixed entry at position 0, which matches how
                // onDoneClicked passes "auto" through.
                wheel.setData(listOf(wheel.context.getString(R.string.gt_auto_language)))
                Log.i("Sky", "init from, index:0, size:1")
                wheel.selectedItemPosition = 0
            } else {
                val list = languages.getSourceLanguages()
                wheel.setData(toDisplayNames(list))
                val index = indexOfLanguage(list, srcLanguage)
                Log.i("Sky", "init from, index:$index, size:${list.size}")
                wheel.selectedItemPosition = index
            }
        }

        targetWheel?.let { wheel ->

            val list = languages.getTargetLanguages()
            wheel.setData(toDisplayNames(list))
            val index = indexOfLanguage(list, dstLanguage)
            Log.i("Sky", "init to, index:$index, size:${list.size}")
            wheel.selectedItemPosition = index
        }
    }

    /**
     * Returns to the bar-only state. Views are hidden, not removed, so the dialog can reopen
     * without being inflated again.
     */
    private fun restoreViews() {
        rootView?.visibility = View.VISIBLE
        floatingView?.visibility = View.GONE

        secondaryFloatingView?.visibility = View.GONE

        dialogView?.visibility = View.GONE
    }

    /**
     * Returns true when it closed a visible dialog, which lets handleBackPressed consume the back
     * press. It returns false when the dialog is absent or already hidden.
     */
    fun dismissIfVisible(): Boolean {

        dialogView?.let {
            if (it.visibility == View.VISIBLE) {

                restoreViews()
                return true
            }
        }
        return false
    }

    /**
     * Each view is removed from its ViewGroup parent, or from the WindowManager when it has none.
     * Exceptions are printed and swallowed so one failed removal does not stop the rest. All
     * references, the listener and parentContainer are then cleared, so the next show inflates new
     * views.
     */
    fun removeAllViews() {
        rootView?.let {
            try {
                val parent = it.parent
                if (parent is ViewGroup) parent.removeView(it)
                else (it.context.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
            } catch (t: Exception) {
                t.printStackTrace()
            }
            rootView = null
        }

        floatingView?.let {
            try {
                (it.context.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
            } catch (t: Exception) {
                t.printStackTrace()
            }

        }

        secondaryFloatingView?.let {
            try {
                (it.context.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }
        dialogView?.let {
            try {
                val parent = it.parent
                if (parent is ViewGroup) parent.removeView(it)
                else (it.context.getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }
        dialogView = null
        sourceWheel = null
        targetWheel = null
        doneButton = null
        floatingView = null

        secondaryFloatingView = null
        listener = null
        parentContainer = null
    }

    /**
     * Order matters: the wheels are filled before the dialog becomes visible, and the bar is
     * hidden so only the dialog shows. A null context or an empty list does nothing.
     */
    fun showOverlay(context: Context?) {
        context?.let { ctx ->
            if (languages.getSourceLanguages().isEmpty()) return

            if (languages.getTargetLanguages().isEmpty()) return

            val dialog = getOrCreateDialog(ctx) ?: return
            populateWheels()
            rootView?.visibility = View.GONE
            dialog.visibility = View.VISIBLE
            val container = parentContainer
            if (container != null) {

                // The dialog was already added to the container on an earlier opening, so making
                // it visible is enough.
                if (dialog.parent != null) return

                val lp =
                    FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        gravity = Gravity.BOTTOM
                        bottomMargin = 0
                    }
                container.addView(dialog, lp)
            } else createMenuLayoutParams().attachMenuView(dialog)
        }
    }

    /**
     * The local broadcast manager is obtained from the application context rather than the view's
     * context.
     */
    private fun sendExitBroadcast(context: Context?) {
        context?.let {
            LocalBroadcastManager.getInstance(it.applicationContext).sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
        }
    }

    /**
     * Inflates the dialog once. bindDialog stores it in dialogView, so later calls return the same
     * view until removeAllViews clears it.
     */
    private fun getOrCreateDialog(context: Context): View? {
        dialogView?.let { return it }
        return View.inflate(context, LayoutIds.gt_language_dialog, null).also { bindDialog(it) }
    }

    private fun getOrCreateOverlay(
        context: Context,
        srcLanguage: String?,
        dstLanguage: String,
        showSelection: Boolean
    ): View {

        rootView?.let { return it }
        return View.inflate(context, LayoutIds.gt_layout_language_changes, null).also { bindOverlay(it, srcLanguage, dstLanguage, showSelection) }
    }

    private fun bindDialog(root: View?) {

        root?.let {
            dialogView = it
            sourceWheel = it.findViewById(R.id.gt_source_wheel)
            targetWheel = it.findViewById(R.id.gt_target_wheel)
            doneButton = it.findViewById(R.id.gt_done)
        }
        doneButton?.setOnClickListener { v -> onDoneClicked(v) }
    }

    /**
     * Stores the bar and wires its click targets; requireViewById throws if an id is missing from
     * the layout. Labels use Locale.forLanguageTag(code).displayName, so "fr" shows as French
     * under an English default locale.
     */
    private fun bindOverlay(root: View?, srcLanguage: String?, dstLanguage: String, showSelection: Boolean) {
        root?.let {
            rootView = it
            val closeProvider = MyViewOutlineProvider(mCurrentType = 5)
            val closeView = ViewCompat.requireViewById<View>(it, R.id.ft_close_ic)
            closeView.setOnClickListener { v -> onCloseIconClick(v) }
            ViewOutlineHelper.attach(closeProvider, closeView)

            val helpView = ViewCompat.requireViewById<View>(it, R.id.ft_action_ht)
            helpView.setOnClickListener { v -> onActionHelpClick(v) }
            ViewOutlineHelper.attach(closeProvider, helpView)

            ViewCompat.requireViewById<View>(it, R.id.ft_close_ic).setOnClickListener { v -> onCloseExitClick(v) }
            // The background gets a no-op listener so taps on it are consumed rather than passed
            // to views beneath.
            ViewCompat.requireViewById<View>(it, R.id.ft_language_bg).setOnClickListener { v -> ignoreClick(v) }
            val srcTv = ViewCompat.requireViewById<TextView>(it, R.id.ft_src_language)

            if (srcLanguage.isNullOrEmpty() || srcLanguage == "auto") srcTv.setText(R.string.gt_auto_language)
            else srcTv.text = Locale.forLanguageTag(srcLanguage).displayName
            this.srcLanguage = srcLanguage

            ViewCompat.requireViewById<TextView>(it, R.id.ft_dst_language).text = Locale.forLanguageTag(dstLanguage).displayName
            this.dstLanguage = dstLanguage
            ViewCompat.requireViewById<View>(it, R.id.ft_dst_language_click).setOnClickListener { v -> onDstLanguageClick(v) }
            // The source label becomes clickable only when selection is allowed.
            if (showSelection) ViewCompat.requireViewById<View>(it, R.id.ft_src_language_click).setOnClickListener { v -> onSrcLanguageClick(showSelection, v) }
        }
    }

    companion object {

        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LanguageSwitchOverlay() }
        /**
         * Items whose displayName is null are left out of the wheel data.
         */
        private fun toDisplayNames(list: ArrayList<LanguageItem>): List<String> = list.mapNotNull { it.displayName }

        // Returns the list size when the code is not found.
        private fun indexOfLanguage(list: List<LanguageItem>, code: String?): Int {
            // A null or empty code selects position 0. Example: code "de" in [en, de] gives 1.
            if (code.isNullOrEmpty()) return 0
            var index = 0
            for (item in list) {
                if (item.code == code) return index
                index++
            }
            return index
        }
    }

    /**
     * Updates the label and the stored code only while the bar exists. Before show or after
     * removeAllViews the call is ignored.
     */
    fun setDstLanguage(dstLanguageCode: String) {
        val dst = rootView?.findViewById<TextView>(R.id.ft_dst_language)
        dst?.let {
            it.text = Locale.forLanguageTag(dstLanguageCode).displayName
            dstLanguage = dstLanguageCode
        }
    }

    /**
     * A null, empty or "auto" code shows the auto label, but the code is still stored as given.
     * The call is ignored while no bar exists.
     */
    fun setSrcLanguage(srcCode: String?) {
        val src = rootView?.findViewById<TextView>(R.id.ft_src_language)
        src?.let {
            if (srcCode.isNullOrEmpty() || srcCode == "auto") it.setText(R.string.gt_auto_language) else it.text = Locale.forLanguageTag(srcCode).displayName
            srcLanguage = srcCode
        }
    }

    // The names the result screen calls.
    fun dismiss() = removeAllViews()

    fun handleBackPressed(): Boolean = dismissIfVisible()

    fun getSrcLanguage(): String? = srcLanguage
    fun getDstLanguage(): String? = dstLanguage
}
