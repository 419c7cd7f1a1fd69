/*
 * Shows the list of offline translation models, lets the user download or delete them, and can
 * return a chosen language to the calling activity. When the view is created, the adapter is
 * bound, ML Kit's RemoteModelManager is asked for the downloaded models, and that set goes to the
 * view model, whose languageLiveData the adapter observes. A tap is routed by downloadState (0 not
 * downloaded, 1 downloading, 2 downloaded, 3 failed) through the count limits and the dialogs, and
 * finally to startDownloadModel. That method runs the view model's download on an IO dispatcher
 * and reports the result on the main dispatcher. Dialog and task listeners are nested classes that
 * hold the fragment only through weak references, and they recheck it before acting.
 */
package com.lorrovia.translate.ui.main.offline

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil

import com.lorrovia.dictionary.translate.R
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel

import java.lang.ref.WeakReference
import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import unnamed.DispatcherProvider
import unnamed.LanguageViewModel
import unnamed.OfflineLanguageBinding
import unnamed.areModelsEqual
import unnamed.clearSpace
import unnamed.availableStorageMb
import unnamed.isWifiConnected
import unnamed.stringFromContext
import unnamed.logEvent

class OfflineLanguageFragment : Fragment(R.layout.fragment_offline_language) {
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: OfflineLanguageBinding
    private val viewModel: LanguageViewModel by viewModels {
        // The view model is scoped to this fragment but built by the AndroidViewModelFactory,
        // using the activity's Application.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
    }
    private var disposable: Disposable? = null
    /**
     * Null until initView runs, and every use goes through ?., so before then submitList does
     * nothing and downloadingCount returns 0.
     */
    private var languageAdapter: OfflineLanguageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment instance, so recreating only the view does not log another page
        // view.
        requireActivity().logEvent("SE_offline_page_view")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = OfflineLanguageBinding.bind(view)

        initView()
        obtainDownloadedLanguages()

        // Observing with viewLifecycleOwner drops the observer when the view is destroyed; each
        // new list is diffed with diffCallback.
        viewModel.languageLiveData.observe(viewLifecycleOwner) {
            languageAdapter?.submitList(it)
        }
    }

    private fun initView() {
        languageAdapter = OfflineLanguageAdapter(diffCallback, this@OfflineLanguageFragment)

        binding.offlineRecyclerView.apply {
            adapter = languageAdapter
        }
    }

    private fun obtainDownloadedLanguages() {
        // Asynchronous. The result arrives later through DownloadedModelsCallback, and this is
        // called again after each finished download or delete to refresh the states.
        RemoteModelManager.getInstance()
            .getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener(DownloadedModelsCallback(this))
    }

    private fun downloadSuccess(set: Set<TranslateRemoteModel>) {
        // The task can finish after the fragment has left its host, so the list is published only
        // while a context still exists.
        if (!isDetached && context != null) {
            loadLanguageList(set)
        }
    }

    private fun loadLanguageList(downloadedModels: Set<TranslateRemoteModel>) {
        // Passes the auto-language flag from the launching intent, together with the downloaded
        // set, to the view model.
        viewModel.publishDownloadState(
            shouldShowAutoLanguage(),
            downloadedModels,
        )
    }

    private fun shouldDownload(
        view: View,
        item: OfflineLanguageModel,
    ) {
        requireContext().applicationContext.logEvent(
            "SE_offline_item_click",
            mapOf("lang" to item.languageTag),
        )
        val context = view.context
        // DOWNLOADING_COUNT_LIMIT is 1, so one item already in state 1 makes the count 1 >= 1: a
        // toast appears and no dialog opens.
        if (downloadingCount() >= DOWNLOADING_COUNT_LIMIT) {
            showSnackBar(R.string.language_downloading)
            return
        }
        // Models that are downloading (1) or already downloaded (2)
        val downlaoding =
            languageAdapter?.currentList?.filter {
                val tmp = it.second as? OfflineLanguageModel
                tmp?.downloadState == 2 ||
                    tmp?.downloadState == 1
            } ?: return
        // The comparison is strict, so 8 downloaded or downloading models pass and 9 bring up the
        // limit alert. That alert still offers a Download button, which continues to the same
        // Wi-Fi check.
        if (downlaoding.size > DOWNLOAD_COUNT_LIMIT) {
            showLimitCountAlert(view, item)
            requireContext().applicationContext.logEvent("SE_offline_beyond")
        } else if (isWifiConnected(context)) {
            showDownloadAlert(context, item)
        } else {
            showNetworkAlert(context, item)
        }
    }

    private fun downloadingCount(): Int =
        languageAdapter?.currentList?.count {
            (it.second as? OfflineLanguageModel)?.downloadState == 1
        } ?: 0

    private fun showLimitCountAlert(
        view: View,
        item: OfflineLanguageModel,
    ) {
        // The key listener returns true only for the Menu key, which consumes that key; every
        // other key, Back included, is handled normally.
        AlertDialog
            .Builder(view.context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.model_download_alert_message)
            .setPositiveButton(
                R.string.download,
                LimitCountDownloadListener(this, item),
            ).setNegativeButton(
                android.R.string.cancel,
                null,
            ).setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_MENU
            }.create()
            .show()
    }

    /**
     * Positive button of the limit alert. It resumes the usual flow: the size dialog on Wi-Fi, or
     * the network choice otherwise.
     */
    private class LimitCountDownloadListener(
        fragment: OfflineLanguageFragment,
        private val item: OfflineLanguageModel,
    ) : DialogInterface.OnClickListener {
        /**
         * A weak reference keeps the dialog from holding a destroyed fragment in memory.
         */
        private val fragmentRef = fragment.let(::WeakReference)

        override fun onClick(
            dialog: DialogInterface?,
            which: Int,
        ) {
            val fragment1 = fragmentRef.get() ?: return
            if (fragment1.isDetached) return
            fragment1.apply {
                // requireContext below would throw once the fragment is detached, so the method
                // returns early instead.
                if (context == null) return
                if (isWifiConnected(requireContext())) {
                    showDownloadAlert(requireContext(), item)
                } else {
                    showNetworkAlert(requireContext(), item)
                }
            }
        }
    }

    private fun showBlockAvailableSizeNotEnough(view: View) {
        if (!view.isAttachedToWindow) {
            return
        }
        AlertDialog
            .Builder(requireContext())
            .setMessage(R.string.block_available_size_not_enough)
            .setPositiveButton(R.string.clear) { _, _ ->
                clearSpace(requireActivity())
            }.setNegativeButton(android.R.string.cancel, null)
            .create()
            .show()
    }

    private fun showDownloadAlert(
        context: Context,
        item: OfflineLanguageModel,
    ) {
        // The message has an intro, a blank line, then the file size line and the free space line.
        // For example, 512 available gives a last line ending in "512M".
        val availableSize = availableStorageMb(context)
        val fileSize =
            stringFromContext(context, R.string.offline_language_size)
        val messageString1 = stringFromContext(context, R.string.offline_download_message)
        val messageString2 =
            stringFromContext(context, R.string.offline_download_file_size) + " " + fileSize
        val messageString3 =
            stringFromContext(context, R.string.available_storage_space) + " " + availableSize + "M"
        val messageString = "$messageString1\n\n$messageString2\n$messageString3"
        // The name is shown in the device's default locale. For example, the tag "fr" becomes
        // "French" under an English locale.
        val languageName = Locale.forLanguageTag(item.languageTag).displayLanguage
        val confirmListener = DownloadConfirmListener(this, item)
        // Cancel only logs an event; the listener keeps the application context so it does not
        // hold the activity.
        val cancelListener = CancelSizeListener(context.applicationContext)
        AlertDialog
            .Builder(context)
            .setTitle(languageName)
            .setMessage(messageString)
            .setPositiveButton(R.string.download, confirmListener)
            .setNegativeButton(android.R.string.cancel, cancelListener)
            .setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_MENU
            }.create()
            .show()
    }

    private fun showDeleteAlert(
        activity: Activity,
        item: OfflineLanguageModel,
    ) {
        AlertDialog
            .Builder(activity)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.delete_alert_message)
            .setPositiveButton(
                android.R.string.ok,
                DeleteConfirmListener(this, item, activity.application),
            ).setNegativeButton(android.R.string.cancel, null)
            .setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_MENU
            }.create()
            .show()
    }

    private fun deleteLanguageModel(item: OfflineLanguageModel) {
        // An unsupported tag gives null, and then nothing is deleted and no dialog or toast
        // follows.
        val language = TranslateLanguage.fromLanguageTag(item.languageTag) ?: return
        val model = TranslateRemoteModel.Builder(language).build()
        // Deletion is asynchronous. On success DeleteSuccessCallback resets the item; a failure
        // only prints the stack trace and leaves the state unchanged.
        RemoteModelManager
            .getInstance()
            .deleteDownloadedModel(model)
            .addOnSuccessListener(DeleteSuccessCallback(this, item))
            .addOnFailureListener { e ->
                e.printStackTrace()
            }
    }

    @Synchronized
    private fun startDownloadModel(
        item: OfflineLanguageModel,
        requireWifi: Boolean = true,
    ) {
        // The timestamp is set first, so the view model stores the same millis that the item
        // carries.
        item.startDownloadMillis = System.currentTimeMillis()
        // Marking state 1 before launching lets downloadingCount block a second download while
        // this one runs.
        updateDownloadModelState(item, 1)
        viewModel.setLanguageState(item.languageTag, 1)
        viewModel.setLanguageTimestamp(item.languageTag, item.startDownloadMillis)
        // Only the language subtag is used to build the model; for example, "zh-CN" becomes "zh".
        val lang = Locale.forLanguageTag(item.languageTag).language

        val callback = DownloadResultCallback(this@OfflineLanguageFragment, item)
        val errorCallback = DownloadErrorCallback(this@OfflineLanguageFragment, item)

        // The coroutine belongs to the view lifecycle. If the view is destroyed, it is cancelled
        // and neither callback runs.
        viewLifecycleOwner.lifecycleScope.launch(DispatcherProvider.io()) {
            // downloadLanguages returns only success or failure, and requireWifi is passed through
            // to it unchanged.
            val success =
                viewModel.downloadLanguages(
                    arrayListOf(TranslateRemoteModel.Builder(lang).build()),
                    requireWifi,
                )

            // Report the result back on the main thread
            withContext(DispatcherProvider.main()) {
                if (success) {
                    callback.accept(true)
                } else {
                    // Every false result is reported as the same generic exception; the error
                    // callback does not read its message.
                    errorCallback.accept(Exception("unknown"))
                }
            }
        }
    }

    private fun deleteSuccess(item: OfflineLanguageModel) {
        if (isDetached || activity == null) {
            return
        }
        // The item is changed in place and in the view model. Because list entries are the same
        // objects, the diff would see no change, so notifyDataSetChanged forces a rebind.
        item.downloadState = 0
        viewModel.setLanguageState(item.languageTag, 0)
        languageAdapter?.notifyDataSetChanged()
        // Refreshing the downloaded set republishes the list states through the view model.
        obtainDownloadedLanguages()
        requireActivity().application.logEvent("SE_offline_del", mapOf("lang" to item.languageTag))
    }

    private fun updateDownloadModelState(
        item: OfflineLanguageModel,
        state: Int,
    ) {
        item.downloadState = state
        // Like deleteSuccess, this changes the shared item object, so a full rebind is the only
        // way the row shows the new state.
        languageAdapter?.notifyDataSetChanged()
    }

    fun onAutoLanguageClick() {
        // The result carries no extras, unlike a language selection, which adds "data" and
        // "languageTag".
        val result = Intent()
        requireActivity().setResult(Activity.RESULT_OK, result)
        requireActivity().finish()
    }

    fun onDeleteClick(item: OfflineLanguageModel) {
        showDeleteAlert(requireActivity(), item)
    }

    fun onItemClick(item: OfflineLanguageModel) {
        // There is no branch for state 1, so tapping an item that is downloading does nothing.
        when (item.downloadState) {
            // not downloaded
            0 -> {
                shouldDownload(requireView(), item)
            }

            // downloaded
            2 -> {
                // A downloaded item returns a result only when the activity was started with this
                // action; under any other action the tap does nothing.
                when (requireActivity().intent?.action) {
                    "com.lorrovia.translate.offline.translate.ACTION_SELECT_LANGUAGE" -> {
                        val result =
                            Intent()
                                .putExtra("data", item)
                                .putExtra("languageTag", item.languageTag)
                        requireActivity().setResult(Activity.RESULT_OK, result)
                        requireActivity().finish()
                    }
                }
            }

            // download failed
            3 -> {
                shouldDownload(requireView(), item)
            }
        }
    }

    /**
     * This is false when the intent is missing or the extra is absent.
     */
    private fun shouldShowAutoLanguage(): Boolean = requireActivity().intent?.getBooleanExtra("extra_show_auto_recognize", false) ?: false

    private fun showNetworkAlert(
        context: Context,
        item: OfflineLanguageModel,
    ) {
        val positiveListener = NetworkDownloadListener(this, item)
        val negativeListener = NetworkCancelListener(context.applicationContext)
        // The radio list starts with selectedOption checked (0). NetworkTypeListener writes each
        // new choice into the positive listener, which reads it when Download is pressed.
        val networkTypeListener = NetworkTypeListener(positiveListener)

        AlertDialog
            .Builder(context)
            .setTitle(R.string.title_network_alert)
            .setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_MENU
            }.setSingleChoiceItems(
                R.array.ot_network_type,
                positiveListener.selectedOption,
                networkTypeListener,
            ).setPositiveButton(R.string.download, positiveListener)
            .setNegativeButton(android.R.string.cancel, negativeListener)
            .create()
            .show()
    }

    /**
     * Negative button of the size dialog; it only logs.
     */
    private class CancelSizeListener(
        context: Context,
    ) : DialogInterface.OnClickListener {
        private val contextRef = WeakReference(context)

        override fun onClick(
            dialog: DialogInterface?,
            which: Int,
        ) {
            val context = contextRef.get() ?: return
            context.logEvent(
                "SE_offline_size_cancel",
            )
        }
    }

    private class NetworkTypeListener(
        positiveListener: NetworkDownloadListener,
    ) : DialogInterface.OnClickListener {
        private val positiveListenerRef = WeakReference(positiveListener)

        override fun onClick(
            dialog: DialogInterface?,
            which: Int,
        ) {
            val positiveListener = positiveListenerRef.get()
            // which is the index of the checked row in R.array.ot_network_type.
            positiveListener?.selectedOption = which
        }
    }

    /**
     * Negative button of the network dialog; it only logs.
     */
    private class NetworkCancelListener(
        context: Context,
    ) : DialogInterface.OnClickListener {
        private val contextRef = WeakReference(context)

        override fun onClick(
            dialog: DialogInterface?,
            which: Int,
        ) {
            val context = contextRef.get() ?: return
            context.logEvent(
                "SE_offline_select_net_cancel",
            )
        }
    }

    /**
     * Positive button of the delete alert; it does nothing if the fragment has been collected.
     */
    private class DeleteConfirmListener(
        fragment: OfflineLanguageFragment,
        private val item: OfflineLanguageModel,
        private val application: Application,
    ) : DialogInterface.OnClickListener {
        private val fragmentRef = WeakReference(fragment)

        override fun onClick(
            dialog: DialogInterface?,
            which: Int,
        ) {
            fragmentRef.get()?.deleteLanguageModel(item)
        }
    }

    private fun showSnackBar(
        @StringRes messageId: Int,
    ) {
        // Despite the name, a short Toast is shown.
        Toast.makeText(requireContext(), messageId, Toast.LENGTH_SHORT).show()
    }

    private class NetworkDownloadListener(
        fragment: OfflineLanguageFragment,
        private val item: OfflineLanguageModel,
    ) : DialogInterface.OnClickListener {
        private val fragmentRef = WeakReference(fragment)
        /**
         * Index of the checked network option. Only index 1 lets the download run without Wi-Fi;
         * any other index requires Wi-Fi.
         */
        var selectedOption = 0

        override fun onClick(
            dialog: DialogInterface?,
            which: Int,
        ) {
            val fragment = fragmentRef.get() ?: return
            if (fragment.context == null) return
            val requireWifi = selectedOption != 1
            fragment.requireContext().logEvent(
                "SE_offline_select_net_download",
                mapOf("requireWifi" to requireWifi.toString()),
            )
            fragment.startDownloadModel(item, requireWifi)
            // With Wi-Fi required, a toast tells the user that the download is waiting for Wi-Fi.
            if (requireWifi) {
                fragment.showSnackBar(R.string.wifi_download)
            }
        }
    }

    private class DownloadConfirmListener(
        fragment: OfflineLanguageFragment,
        private val item: OfflineLanguageModel,
    ) : DialogInterface.OnClickListener {
        private val fragmentRef = WeakReference(fragment)

        override fun onClick(
            dialog: DialogInterface?,
            which: Int,
        ) {
            val fragment = fragmentRef.get() ?: return
            val context = fragment.context ?: return
            context.logEvent("SE_offline_size_download")
            // Uses the default requireWifi = true, because this dialog is reached from the Wi-Fi
            // branch or from the limit alert while on Wi-Fi.
            fragment.startDownloadModel(item)
        }
    }

    private class DownloadedModelsCallback(
        fragment: OfflineLanguageFragment,
    ) : OnSuccessListener<Set<TranslateRemoteModel>> {
        private val fragmentRef = WeakReference(fragment)

        override fun onSuccess(set: Set<TranslateRemoteModel>) {
            // If the fragment has been collected, the downloaded set is dropped and the list is
            // not updated.
            fragmentRef.get()?.downloadSuccess(set)
        }
    }

    private class DeleteSuccessCallback(
        fragment: OfflineLanguageFragment,
        private val item: OfflineLanguageModel,
    ) : OnSuccessListener<Void> {
        private val fragmentRef = WeakReference(fragment)

        override fun onSuccess(nothing: Void?) {
            val fragment = fragmentRef.get() ?: return
            // Checked again here, and deleteSuccess then also checks that the activity is still
            // present.
            if (fragment.isDetached) {
                return
            }
            fragment.deleteSuccess(item)
        }
    }

    private class DownloadResultCallback(
        fragment: OfflineLanguageFragment,
        private val item: OfflineLanguageModel,
    ) : Consumer<Boolean> {
        private val fragmentRef = WeakReference(fragment)
        /**
         * Captured when the callback is built inside startDownloadModel; requireActivity would
         * throw if the fragment were not attached at that point.
         */
        private val application = fragment.requireActivity().application

        override fun accept(t: Boolean) {
            val fragment = fragmentRef.get() ?: return
            if (fragment.isDetached) {
                return
            }

            // State 2 marks the item as downloaded, and the new query then republishes every
            // item's state.
            fragment.updateDownloadModelState(item, 2)
            fragment.obtainDownloadedLanguages()
        }
    }

    private class DownloadErrorCallback(
        fragment: OfflineLanguageFragment,
        private val item: OfflineLanguageModel,
    ) : Consumer<Throwable> {
        private val fragmentRef = WeakReference(fragment)
        private val application = fragment.requireActivity().application

        override fun accept(t: Throwable) {
            val fragment = fragmentRef.get() ?: return
            if (fragment.isDetached) {
                return
            }
            // State 3 lets a later tap retry through shouldDownload, the same path as state 0.
            fragment.updateDownloadModelState(item, 3)
            Toast
                .makeText(
                    application ?: return,
                    R.string.text_translating_error,
                    Toast.LENGTH_SHORT,
                ).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    companion object {
        const val DOWNLOAD_COUNT_LIMIT = 8
        /**
         * Only one model may be in state 1 at once; shouldDownload compares this limit with >=.
         */
        const val DOWNLOADING_COUNT_LIMIT = 1

        /**
         * Both checks use areModelsEqual, so a field it ignores never triggers a rebind, and the
         * Int in the pair is never compared. Entries that are not offline models compare by
         * equality.
         */
        private val diffCallback: DiffUtil.ItemCallback<Pair<Int, Any>> =
            object : DiffUtil.ItemCallback<Pair<Int, Any>>() {
                override fun areItemsTheSame(
                    oldItem: Pair<Int, Any>,
                    newItem: Pair<Int, Any>,
                ): Boolean =
                    if (oldItem.second is OfflineLanguageModel && newItem.second is OfflineLanguageModel) {
                        (oldItem.second as OfflineLanguageModel).areModelsEqual(newItem.second)
                    } else {
                        oldItem.second == newItem.second
                    }

                override fun areContentsTheSame(
                    oldItem: Pair<Int, Any>,
                    newItem: Pair<Int, Any>,
                ): Boolean =
                    if (oldItem.second is OfflineLanguageModel && newItem.second is OfflineLanguageModel) {
                        (oldItem.second as OfflineLanguageModel).areModelsEqual(newItem.second)
                    } else {
                        oldItem.second == newItem.second
                    }
            }
    }
}
