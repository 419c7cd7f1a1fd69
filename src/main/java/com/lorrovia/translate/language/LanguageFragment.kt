/*
 * Fragment for picking a source and a target language from two lists held by LanguageViewModel,
 * shown one at a time by the selected tab. onCreate restores settings from arguments or saved
 * state; onViewCreated binds views, initialises the view model with languageType, wires views,
 * observers and a local download receiver, in that order. View model LiveData then drives both
 * adapters, the tab labels and the download and finish events, while typed text filters the
 * visible list. The chosen tags are saved through the view model on pause and again when the view
 * is destroyed.
 */
package com.lorrovia.translate.language

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.liveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseFragment
import com.lorrovia.translate.ui.widget.MyViewOutlineProvider
import kotlinx.coroutines.launch
import unnamed.Analytics4
import unnamed.DispatcherProvider
import unnamed.LanguageAdapter
import unnamed.LanguageBinding
import unnamed.LanguageInfo
import unnamed.LanguageNames
import unnamed.OutlineUtils
import unnamed.getFloat
import unnamed.saveLanguageAsync

class LanguageFragment : BaseFragment(R.layout.lang_fragment_language_v3), View.OnClickListener, TextWatcher {
    private lateinit var binding: LanguageBinding
    private var viewModel: LanguageViewModel? = null
    /**
     * Passed to the view model on initialise and on every save, and kept in the argument and state
     * bundle.
     */
    private var languageType = 0

    /**
     * These three fields are only read from and written back to the bundle within this class.
     */
    private var autoDetect = false
    private var excludeLanguage = ""
    private var recent: ArrayList<String>? = null

    /**
     * Sets the first visibility of btnMulti and is switched by openMultiState and closeMultiState.
     */
    private var enabledMulti = false

    /**
     * Created on the first list emission for each side and dropped in onDestroyView, so a
     * recreated view gets new adapters for its new RecyclerViews.
     */
    private var adapterSource: LanguageAdapter? = null
    private var adapterTarget: LanguageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // If arguments exist the saved state is ignored, so values from saveParamArgs are only
        // read when the fragment has no arguments.
        super.onCreate(savedInstanceState)
        (arguments ?: savedInstanceState)?.run { initParamArgs(this) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LanguageBinding.bind(view)

        // View Model
        viewModel = ViewModelProvider(this)[LanguageViewModel::class.java].apply {
            // The provider returns the same view model for this fragment across view recreations,
            // but initialize runs on each new view.
            initialize(requireContext(), this@LanguageFragment.languageType)
        }

        // initView runs first because the observers write into the bound views, and the receiver
        // is registered only after both are ready.
        initView()
        initObserver()
        registerReceiver()
    }

    override fun onDestroyView() {
        // Runs before super so etInput is still attached and its window token can be read.
        hideSoftKeyboard()
        super.onDestroyView()
        // Passes true here, unlike onPause, to tell the view model this save comes from view
        // teardown.
        saveLanguageTagVm(true)
        // Listeners and items are cleared so the old adapters keep nothing from this view.
        adapterSource?.setListener(null)
        adapterSource?.submitList(emptyList())
        adapterTarget?.setListener(null)
        adapterTarget?.submitList(emptyList())
        adapterSource = null
        adapterTarget = null
        binding.etInput.removeTextChangedListener(this)
        // Matches the registerReceiver call in onViewCreated.
        unregisterReceiver()
    }

    override fun onPause() {
        super.onPause()
        hideSoftKeyboard()
        saveLanguageTagVm(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveParamArgs(outState)
    }

    private fun initObserver() {
        val viewModel = viewModel ?: return
        viewModel.apply {
            sourceList.observe(viewLifecycleOwner) { updateSourceLanguageList(it) }
            targetList.observe(viewLifecycleOwner) { updateTargetLanguageList(it) }
            sourceSelected.observe(viewLifecycleOwner) { setSourceSelected(it) }
            leftTag.observe(viewLifecycleOwner) {
                binding.tvSourceLanguage.text = LanguageNames.getName(resources, it)
                // Each tag change is saved right away, as well as on pause.
                saveLanguageTagVm(false)
            }
            rightTag.observe(viewLifecycleOwner) {
                binding.tvTargetLanguage.text = LanguageNames.getName(resources, it)
                saveLanguageTagVm(false)
            }
            // A non-null content starts a download of that language.
            downloadEvent.observe(viewLifecycleOwner) { it?.getContent()?.let { warn -> onClickDownload(warn) } }
            finishEvent.observe(viewLifecycleOwner) { if (it?.getContent() == true) activity?.finish() }

        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Filters the list of the tab selected right now with the trimmed text.
     */
    override fun afterTextChanged(s: Editable?) {
        s?.apply {
            s.toString()?.apply {
                s.toString()?.trim()?.let { filter(isSelectedSourceLanguage(), it) }
            }
        }
    }

    private fun updateSourceLanguageList(list: MutableList<LanguageInfo>) {
        context?.let { context ->
            adapterSource ?: LanguageAdapter(context, DIFF_CALLBACK, viewModel).also {
                binding.recyclerViewSource.adapter = it
                binding.recyclerViewSource.layoutManager = LinearLayoutManager(context)
            }.also { adapterSource = it }

            // After the diff is committed every row is redrawn, including rows the diff judged
            // equal.
            adapterSource?.submitList(list) {
                adapterSource?.notifyDataSetChanged()
            }
        }
    }

    private fun updateTargetLanguageList(list: MutableList<LanguageInfo>) {
        context?.let { context ->
            adapterTarget ?: LanguageAdapter(context, DIFF_CALLBACK, viewModel).also {
                binding.recyclerViewTarget.adapter = it
                binding.recyclerViewTarget.layoutManager = LinearLayoutManager(context)
            }.also { adapterTarget = it }
            adapterTarget?.submitList(list) {
                adapterTarget?.notifyDataSetChanged()
            }
        }
    }

    private fun filter(sourceLanguage: Boolean, queryString: String) {
        // Filtering always starts from the full list held by the view model, not from what the
        // adapter shows now.
        val list = if (sourceLanguage) viewModel?.sourceList?.value else viewModel?.targetList?.value
        // With no list yet the adapter keeps whatever it is showing.
        if (list.isNullOrEmpty()) {
            return
        }

        val adapter = if (sourceLanguage) adapterSource else adapterTarget

        // An empty query shows the full list again.
        if (TextUtils.isEmpty(queryString.trim())) {
            adapter?.submitList(list)
        }else {
            // A fresh set is used for each query, so duplicate codes are dropped only within one
            // result.
            val displayedLanguages = hashSetOf<String>()
            val filtered = filterScope(list, FilterPredicate(queryString, displayedLanguages))
            // The liveData block starts only once observed, so the set is empty when filtering
            // begins.
            displayedLanguages.clear()
            // Each query makes a new LiveData whose result reaches the adapter through
            // AdapterListObserver.
            filtered.observe(viewLifecycleOwner, AdapterListObserver(adapter))
        }
    }

    /**
     * Emits the items of [list] that match [predicate] as LiveData.
     */
    private fun <T> filterScope(
            list: Collection<T>,
            predicate: (T) -> Boolean
    ): LiveData<List<T>> {
        // The filter runs inside the builder block, when the LiveData gets an active observer.
        return liveData<List<T>> {
            emit(list.filter(predicate))

        }

    }

    /**
     * Keys must match those read in initParamArgs and written in newInstance.
     */
    private fun saveParamArgs(outState: Bundle) = outState.run {
        putInt("EXTRA_LANGUAGE_TYPE", languageType)
        putBoolean("EXTRA_ENABLED_AUTO_DETECT", autoDetect)
        putString("EXTRA_EXCLUDE_LANGUAGE_TAG", excludeLanguage)
        putStringArrayList("EXTRA_RECENT_LANGUAGE_LIST", recent)
        putBoolean("EXTRA_ENABLED_MULTI", enabledMulti)
    }

    private fun initParamArgs(bundle: Bundle) {
        enabledMulti = bundle.getBoolean("EXTRA_ENABLED_MULTI", false)
        // Each default is the current field value, so a missing key keeps it.
        languageType = bundle.getInt("EXTRA_LANGUAGE_TYPE", languageType)

        autoDetect = bundle.getBoolean("EXTRA_ENABLED_AUTO_DETECT", autoDetect)

        // A missing or null value keeps the default, so a null excludeLanguage from newInstance
        // leaves "".
        excludeLanguage = bundle.getString("EXTRA_EXCLUDE_LANGUAGE_TAG", excludeLanguage)

        // May be null when the key is absent.
        recent = bundle.getStringArrayList("EXTRA_RECENT_LANGUAGE_LIST")
    }

    private fun initView() {
        binding.apply {
            btnMulti.apply {
                // The toggle state lives in this tag under the button's own id and starts false
                // whatever enabledMulti is.
                setTag(R.id.btn_multi, false)
                setOnClickListener(this@LanguageFragment)
                visibility = if (enabledMulti) View.VISIBLE else View.GONE
            }
            tvSelectedIndex.visibility = View.GONE
            val radius = getFloat(R.dimen.tab_corner_radius_12)

            // one provider shared by both language tabs
            val provider = MyViewOutlineProvider(radius)
            // The same provider clips both tabs with the 12 corner radius.
            OutlineUtils.attach(provider, tvSourceLanguage)
            OutlineUtils.attach(provider, tvTargetLanguage)

            tvSourceLanguage.setOnClickListener { onClickSourceLanguage() }
            tvTargetLanguage.setOnClickListener { onClickTargetLanguage() }
            etInput.addTextChangedListener(this@LanguageFragment)
        }
    }

    private fun onClickSourceLanguage() {
        // The view model is called only when the other tab is selected; the views change when
        // sourceSelected emits.
        if (!isSelectedSourceLanguage()) {
            viewModel?.selectSide(true)
        }
    }

    private fun onClickTargetLanguage() {
        if (isSelectedSourceLanguage()) {
            viewModel?.selectSide(false)
        }
    }

    /**
     * The selected side is read from the tab view, not from view model state.
     */
    private fun isSelectedSourceLanguage(): Boolean = binding.tvSourceLanguage.isSelected

    /**
     * Falls back to enabledMulti when the tag is missing or not a Boolean.
     */
    private fun isMultiSelectState() = binding.btnMulti.run { getTag(R.id.btn_multi) as? Boolean ?: enabledMulti }

    override fun onClick(v: View?) {
        when (v) {
            binding.btnMulti -> {
                // The cast relies on the Boolean tag set in initView.
                val open = !(binding.btnMulti.getTag(R.id.btn_multi) as Boolean)
                if (open) {
                    openMultiState()
                }else {
                    closeMultiState()
                }
                // The new state is stored after the open or close work is done.
                binding.btnMulti.setTag(R.id.btn_multi, open)
            }
        }
    }

    private fun shouldShowCommit(set: Set<Int>) {
        binding.btnMulti.apply {
            // The button is hidden for an empty set.
            visibility = if (set.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun openMultiState() {
        enabledMulti = true
        viewModel?.multiSelect = true
        // The button icon changes to a commit icon while multi-select is on.
        binding.btnMulti.setImageResource(R.drawable.lang_ic_language_multi_commit)
        hashMapOf("state" to "start").also { eventProperties ->
            Analytics4.logEvent(requireActivity().application, "DC_mul_lang", eventProperties)
        }
        // Always visible here, because enabledMulti was just set to true.
        binding.tvSelectedIndex.visibility = if (enabledMulti) View.VISIBLE else View.GONE
    }

    private fun closeMultiState() {
        enabledMulti = false
        viewModel?.multiSelect = false
        binding.btnMulti.setImageResource(R.drawable.lang_ic_add_language)
        binding.tvSelectedIndex.visibility = if (!enabledMulti) View.GONE else View.VISIBLE
    }

    private fun onClickDownload(languageInfo: LanguageInfo) {
        (activity ?: context)?.let { context ->
            lifecycleScope.launch(DispatcherProvider.downloadDispatcher()) {
                viewModel?.languageInterface()?.downloadLanguage(context, languageInfo.languageCode)?.let {
                    if (it) {
                        // The item is marked downloading and saved before any success or failure
                        // broadcast arrives.
                        languageInfo.isDownloading = 1
                        viewModel?.saveDownloaded(languageInfo)
                    }
                }
            }
        }
    }

    private fun saveLanguageTagVm(vmDestroyed: Boolean) {
        viewModel?.apply {
            (activity ?: context)?.let { saveLanguage(it, this@LanguageFragment.languageType, vmDestroyed) }
        }
    }

    private fun hideSoftKeyboard() {
        // Uses etInput's token, else the focused view's token; with neither there is nothing to
        // hide.
        val windowToken = binding.etInput.windowToken ?: requireActivity().currentFocus?.windowToken ?: return
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun setSourceSelected(select: Boolean) {
        binding.tvSourceLanguage.isSelected = select
        // Exactly one tab is selected, and only its list is shown.
        binding.tvTargetLanguage.isSelected = !select
        binding.recyclerViewSource.visibility = if (select) View.VISIBLE else View.GONE
        binding.recyclerViewTarget.visibility = if (!select) View.VISIBLE else View.GONE
    }

    private fun handleAction(action: String, intent: Intent) {
        when (action) {
            "ACTION_LANGUAGE_DOWNLOAD_FAILED" -> {
                // A broadcast without a "code" extra is ignored.
                viewModel?.onDownloadResult(intent.getStringExtra("code") ?: return, false)
            }

            "ACTION_LANGUAGE_DOWNLOAD_SUCCESS" -> {
                viewModel?.onDownloadResult(intent.getStringExtra("code") ?: return, true)
            }
        }
    }

    private fun commitSelected(autoDetected: Boolean, languageType: Int, languageTag: String) {

        // Nothing is sent unless both tags have values.
        val leftTag = viewModel?.leftTag?.value ?: return
        val rightTag = viewModel?.rightTag?.value ?: return

        Intent("BROAD_ACTION_SELECTED_LANGUAGE")
            .putExtra("EXTRA_LANGUAGE_TAG_LEFT", leftTag)
            .putExtra("EXTRA_LANGUAGE_TAG_RIGHT", rightTag)
            .putExtra("EXTRA_SELECTED_AUTO_DETECT", autoDetected)
            .putExtra("EXTRA_LANGUAGE_TYPE", languageType)
            .let {
                // The broadcast is sent before the activity saves, sets RESULT_OK and finishes.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(it)
                // commit
                requireActivity().run {
                    // Saves only the languageTag passed in, under languageType.
                    saveLanguageAsync(languageType, languageTag)
                    setResult(Activity.RESULT_OK, null)
                    finish()
                }
            }
    }

    private fun registerReceiver() {
        context?.let { context ->
            LocalBroadcastManager.getInstance(context).registerReceiver(mLanguageDownloadReceiver, IntentFilter().apply {
                addAction("ACTION_LANGUAGE_DOWNLOAD_SUCCESS")
                addAction("ACTION_LANGUAGE_DOWNLOAD_FAILED")
            })
        }
    }

    private fun unregisterReceiver() {
        context?.let { context -> LocalBroadcastManager.getInstance(context).unregisterReceiver(mLanguageDownloadReceiver) }
    }

    /**
     * Every intent with an action goes to handleAction, which acts on the two download actions
     * only.
     */
    private val mLanguageDownloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            intent.action?.let {
                handleAction(it, intent)
            }
        }
    }

    companion object {
        /**
         * Bundle keys are the same ones read by initParamArgs.
         */
        fun newInstance(languageType: Int, autoDetect: Boolean, excludeLanguage: String?, recent: ArrayList<String>, enabledMulti: Boolean): LanguageFragment {
            return LanguageFragment().apply {
                arguments = Bundle().apply {
                    putInt("EXTRA_LANGUAGE_TYPE", languageType)
                    putBoolean("EXTRA_ENABLED_AUTO_DETECT", autoDetect)
                    putString("EXTRA_EXCLUDE_LANGUAGE_TAG", excludeLanguage)
                    putStringArrayList("EXTRA_RECENT_LANGUAGE_LIST", recent)
                    putBoolean("EXTRA_ENABLED_MULTI", enabledMulti)
                }
            }
        }

        /**
         * Both checks use equals, so an item whose contents changed is treated as a different
         * item, not an updated one.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<LanguageInfo>() {
            override fun areItemsTheSame(oldItem: LanguageInfo, newItem: LanguageInfo): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: LanguageInfo, newItem: LanguageInfo): Boolean {
                return oldItem == newItem
            }
        }

    }
}
