/*
 * Shows a searchable list of language codes given in the fragment arguments and returns the chosen
 * code to the host activity as a result extra before finishing it. newInstance packs the title,
 * the languages, an optional recent list and an optional confirm mode into the arguments, and
 * onCreate reads them back. Each text change schedules a delayed filter message on a background
 * handler thread. The filter matches names and codes and posts the matches to the adapter on the
 * main dispatcher. The confirm mode decides whether a click returns at once, selects an item and
 * enables a confirm button, or only selects it.
 */
package com.lorrovia.translate.language

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.lorrovia.lib.base.activity.BaseFragment
import com.lorrovia.translate.ui.widget.MyViewOutlineProvider

import kotlinx.coroutines.launch

import unnamed.DispatcherProvider
import unnamed.ItemClickListener
import unnamed.LanguageAdapter
import unnamed.LanguageNames
import unnamed.OutlineUtils
import unnamed.SingleLanguageBinding
import unnamed.setRippleForeground

class SingleLanguageFragment : BaseFragment(), ItemClickListener, TextWatcher {

    private lateinit var binding: SingleLanguageBinding
    private var languages: ArrayList<String>? = null
    private var recent: ArrayList<String>? = null
    private var title: String? = null
    /**
     * Any positive value is kept. Values other than the two KEY_ENSURE_TYPE constants behave like
     * null in onViewCreated and onItemClick.
     */
    private var ensureType: Int? = null
    private var adapter: LanguageAdapter? = null
    /**
     * Runs on the filter thread. It is created by the first text change and cleared in
     * onDestroyView.
     */
    private var filterHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field stays null, so the adapter gets null lists and no title is
        // shown.
        val args = arguments ?: return
        title = args.getString(ARG_KEY_TITLE)
        // getInt returns 0 when the key is missing, so 0 or less means no confirm mode.
        // newInstance writes the key only for a non-null mode.
        val tmp = args.getInt(ARG_KEY_ENSURE, 0)
        ensureType = if (tmp > 0) {
            tmp
        } else {
            null
        }
        languages = args.getStringArrayList(ARG_KEY_LANGUAGES)
        recent = args.getStringArrayList(ARG_KEY_RECENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SingleLanguageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener and the pending filter message are removed before the looper is quit, so no
        // new filter work is queued for a destroyed view. The main looper is never quit when it
        // served as the fallback.
        binding.searchEdit.removeTextChangedListener(this)
        filterHandler?.removeMessages(MSG_FILTER)
        filterHandler?.looper?.takeIf { it != Looper.getMainLooper() }?.quit()
        // With the field cleared, the next afterTextChanged starts a fresh filter thread.
        filterHandler = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleTxt.text = title ?: ""
        // A null or empty title hides the title view entirely.
        binding.titleTxt.visibility = if (binding.titleTxt.text.isNotEmpty()) View.VISIBLE else View.GONE

        adapter = LanguageAdapter(languages, this, recent)
        binding.recycler.adapter = adapter
        binding.recycler.layoutManager = LinearLayoutManager(context)

        binding.searchEdit.addTextChangedListener(this)

        // Only mode 1 shows the confirm button. It starts disabled and is enabled by an item click
        // in onItemClick.
        val ensureVisible = null != ensureType && ensureType == KEY_ENSURE_TYPE_V1
        binding.ensure.visibility = if (ensureVisible) View.VISIBLE else View.GONE
        binding.ensureClick.visibility = if (ensureVisible) View.VISIBLE else View.GONE
        if (View.VISIBLE == binding.ensure.visibility) {
            val viewOutlineProvider = MyViewOutlineProvider(shape = 5)
            OutlineUtils.applyOutline(viewOutlineProvider, binding.ensureClick)
            context?.apply {
                setRippleForeground(binding.ensureClick)
            }
            binding.ensureClick.setOnClickListener {
                onClickEnsure()
            }
            ensureDisableV1()
        }
    }

    private fun ensureEnableV1() {
        binding.ensure.isEnabled = true
        binding.ensureClick.isEnabled = true
    }

    private fun ensureDisableV1() {
        binding.ensure.isEnabled = false
        binding.ensureClick.isEnabled = false
    }

    private fun filter() {
        // Called from the filter thread. It reads the text when the message is handled, so only
        // the latest input is used.
        val text = binding.searchEdit.text.toString()
        if (text.isEmpty()) {
            lifecycleScope.launch(DispatcherProvider.main()) {
                adapter?.updateItems(languages)
            }
        }
        val context = context ?: return
        val langs = ArrayList<String>()
        // The recent languages are searched too.
        (recent.orEmpty() + languages.orEmpty()).forEach {
            // Each code is matched, ignoring case, against a "native(display)" label (or the
            // display name alone when both names are equal) and against the code itself. For
            // example, the text "fr" matches the code "fr" even if neither name contains it.
            var displayName = LanguageNames.getDisplayName(context.resources, it)
            val nativeName = LanguageNames.getNativeName(context.resources, it)
            if (displayName != nativeName) {
                displayName = "$nativeName($displayName)"
            }
            if (displayName.contains(text, ignoreCase = true) || it.contains(text, true)) {
                langs.add(it)
            }
        }
        // This method runs on the filter thread, so adapter updates go to the main dispatcher.
        // lifecycleScope cancels them once the fragment's lifecycle is destroyed.
        lifecycleScope.launch(DispatcherProvider.main()) {
            adapter?.updateItems(langs)
        }
    }

    private fun initFilterHandler() {
        val handlerThread = HandlerThread("filter")
        handlerThread.start()
        // If the thread has no looper, filtering runs on the main thread instead, and
        // onDestroyView then skips quitting it.
        val looper = handlerThread.looper ?: Looper.getMainLooper()
        filterHandler = object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == MSG_FILTER) {
                    filter()
                }
            }
        }
    }

    private fun onClickEnsure() {
        // Returns early when the adapter reports no selection.
        val selected = adapter?.selectedItem() ?: return
        activity?.apply {
            val intent = Intent()
            intent.putExtra(KEY_RESULT_DATA, selected)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onItemClick(itemData: String) {
        // Mode 1 marks the item and enables the confirm button, and mode 2 only marks it. Any
        // other mode, null included, returns the item at once.
        if (null != ensureType && ensureType == KEY_ENSURE_TYPE_V1) {
            adapter?.selectItem(itemData, ensureType)
            ensureEnableV1()
            return
        }
        if (null != ensureType && ensureType == KEY_ENSURE_TYPE_V2) {
            adapter?.selectItem(itemData, ensureType)
            return
        }
        activity?.apply {
            val intent = Intent()
            // The result is the language code stored under KEY_RESULT_DATA with RESULT_OK, and
            // then the host activity finishes.
            intent.putExtra(KEY_RESULT_DATA, itemData)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onItemClickEnsure(itemData: String) {
        // Returns the item directly in any mode, with the same result as a click when no confirm
        // mode is set.
        activity?.apply {
            val intent = Intent()
            intent.putExtra(KEY_RESULT_DATA, itemData)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    // Debounce filtering while the user types
    override fun afterTextChanged(s: Editable?) {
        if (null == filterHandler) {
            initFilterHandler()
        }
        // Each change cancels the pending filter and reschedules it 100 ms later. Typing "fren"
        // quickly therefore runs filter once, for the final text.
        filterHandler?.removeMessages(MSG_FILTER)
        filterHandler?.sendEmptyMessageDelayed(MSG_FILTER, 100)
    }

    companion object {
        const val KEY_ENSURE_TYPE_V1 = 1
        const val KEY_ENSURE_TYPE_V2 = 2
        private const val ARG_KEY_TITLE = "ARG_KEY_TITLE"
        const val KEY_RESULT_DATA = "data"
        private const val ARG_KEY_LANGUAGES = "ARG_KEY_LANGUAGES"
        private const val ARG_KEY_RECENT = "ARG_KEY_RECENT"
        private const val ARG_KEY_ENSURE = "ARG_KEY_ENSURE"
        private const val MSG_FILTER = 10

        /**
         * recent and ensureType are stored only when non-null. onCreate then sees a null recent
         * list and reads the missing ensure key as 0.
         */
        fun newInstance(title: String, languages: ArrayList<String>, recent: ArrayList<String>?, ensureType: Int?): SingleLanguageFragment {
            return SingleLanguageFragment().apply {
                val args = Bundle()
                args.putStringArrayList(ARG_KEY_LANGUAGES, languages)
                if (null != recent) {
                    args.putStringArrayList(ARG_KEY_RECENT, recent)
                }
                args.putString(ARG_KEY_TITLE, title)
                ensureType?.apply {
                    args.putInt(ARG_KEY_ENSURE, this)
                }
                arguments = args
            }
        }
    }
}
