/*
 * Holds the settings screen's state: two language codes, a style index, an overlay switch, a
 * one-time dialog event and capped use counters, each kept in a private MutableLiveData and
 * exposed as LiveData or Flow. checkFirstPermissionDialog, which refresh also calls, is the
 * loading entry. It fills the languages and style, derives the overlay state from the overlay
 * permission through applyOverlayState, decides whether to emit the first-permission dialog, and
 * then calls loadCounters. The translate direction flag is not kept in LiveData; it is read from
 * and written to preferences by suspend functions. Several methods only forward to others under
 * the names the quick translate window and the LIVE tab use.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.lorrovia.dictionary.translate.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(application: Application) : AndroidViewModelBase(application) {

    private val primaryCode = MutableLiveData<String>()
    /**
     * asFlow emits nothing until the LiveData holds a value, so collectors wait until a code has
     * been set.
     */
    val primaryCodeData: Flow<String> = primaryCode.asFlow()

    private val secondaryCode = MutableLiveData<String>()
    val secondaryCodeData: Flow<String> = secondaryCode.asFlow()

    private val styleIndex = MutableLiveData<Int>()
    val styleIndexData: LiveData<Int> = styleIndex
    // The LIVE tab's overlay mode is the style index.
    val modeIndexData: Flow<Int> = styleIndex.asFlow()

    private val overlayEnabled = MutableLiveData<Boolean>()
    val overlayEnabledData: LiveData<Boolean> = overlayEnabled
    // null until the state has been loaded.
    val floatEnabledData: StateFlow<Boolean?> = overlayEnabled.asFlow().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val dialogEvent = MutableLiveData<DialogEvent<Boolean>>()
    val dialogEventData: LiveData<DialogEvent<Boolean>> = dialogEvent

    private val permissionEvent = MutableLiveData<Any>()
    val permissionEventData: LiveData<Any> = permissionEvent

    /**
     * loadCounters fills countR through countV, in that order, from the five start-day readings.
     */
    private val itemCount = MutableLiveData<Int>()
    private val countR = MutableLiveData<Any>()
    private val countS = MutableLiveData<Any>()
    private val countT = MutableLiveData<Any>()
    private val countU = MutableLiveData<Any>()
    private val countV = MutableLiveData<Any>()
    val itemCountData: LiveData<Int> = itemCount

    /**
     * Set from the sixth use counter, capped at 999 like the others.
     */
    private val itemTotal = MutableLiveData<Int>()
    val itemTotalData: LiveData<Int> = itemTotal

    /**
     * valueA through valueD take use counters two to five, each capped at 999.
     */
    private val valueA = MutableLiveData<Int>()
    val valueAData: LiveData<Int> = valueA
    private val valueB = MutableLiveData<Int>()
    val valueBData: LiveData<Int> = valueB

    private val valueC = MutableLiveData<Int>()
    val valueCData: LiveData<Int> = valueC

    private val valueD = MutableLiveData<Int>()
    val valueDData: LiveData<Int> = valueD

    private val valueE = MutableLiveData<Int>()
    val valueEData: LiveData<Int> = valueE

    private val valueF = MutableLiveData<Int>()
    val valueFData: LiveData<Int> = valueF

    /**
     * A null context returns at once, so nothing is loaded. Otherwise the steps run in one
     * coroutine on DispatcherProvider.io().
     */
    fun checkFirstPermissionDialog(context: Context?) {
        if (context == null) return
        viewModelScope.launch(DispatcherProvider.io()) {
            primaryCode.setValueSafely(resolveLanguage(context))
            secondaryCode.setValueSafely(resolveFirstLanguage(context))
            styleIndex.setValueSafely(loadStyleIndex(context))
            // This permission result decides both the overlay state and whether the dialog is
            // shown.
            val permissionGranted = PermissionUtils.canDrawOverlays(context)
            applyOverlayState(context, permissionGranted)
            // This assumes PreferenceHolder returns preferences; if it returns null, the !! throws
            // inside the coroutine.
            val isShowFirstPermissionDialog = PreferenceHolder.getPreferences()!!.getBoolean("isShowFirstPermissionDialog", false)
            // The dialog is shown only with no overlay permission, accessibility not enabled and
            // the flag unset. Both branches then store the flag as true, so the dialog is emitted
            // at most once for the stored preferences.
            if (!permissionGranted && !AccessibilityChecker.isEnabled(context) && !isShowFirstPermissionDialog) {
                PreferenceHolder.getPreferences()?.edit()?.putBoolean("isShowFirstPermissionDialog", true)?.apply()
                dialogEvent.setValueSafely(DialogEvent(true))
                loadCounters(context)
            } else {
                PreferenceHolder.getPreferences()?.edit()?.putBoolean("isShowFirstPermissionDialog", true)?.apply()
                loadCounters(context)
            }
        }
    }

    /**
     * Reads true when the key was never written.
     */
    suspend fun readTranslateFlag(): Boolean = withContext(DispatcherProvider.io()) {
        PreferenceHolder.getPreferences()!!.getBoolean("overlay_translate_flutter_selected_language_type", true)
    }

    /**
     * Takes the first entry of language lists 3 and 4. An empty list, or a null context, leaves
     * the current code unchanged.
     */
    fun handleBroadcast(context: Context?, intent: Intent?) {
        viewModelScope.launch(DispatcherProvider.io()) {
            context?.let { getLanguageList(it, 3).firstOrNull()?.let { code -> primaryCode.setValueSafely(code) } }
            context?.let { getLanguageList(it, 4).firstOrNull()?.let { code -> secondaryCode.setValueSafely(code) } }
        }
    }

    fun setPrimaryCode(code: String) {
        primaryCode.setValueSafely(code)
    }

    /**
     * If getPreferences returns null, the ?. chain skips the write without an error.
     */
    suspend fun saveTranslateFlag(enabled: Boolean) {
        withContext(DispatcherProvider.io()) {
            PreferenceHolder.getPreferences()?.edit()?.putBoolean("overlay_translate_flutter_selected_language_type", enabled)?.apply()
        }
    }

    fun setSecondaryCode(code: String) {
        secondaryCode.setValueSafely(code)
    }

    // The quick translate window's names for the two languages and the direction flag.
    fun firstLanguage(): LiveData<String> = primaryCode

    fun secondLanguage(): LiveData<String> = secondaryCode

    fun setFirstLanguage(code: String) = setPrimaryCode(code)

    fun setSecondLanguage(code: String) = setSecondaryCode(code)

    suspend fun isFirstSource(): Boolean = readTranslateFlag()

    suspend fun setFirstSource(first: Boolean) = saveTranslateFlag(first)

    fun onLanguageResult(context: Context?, intent: Intent?) = handleBroadcast(context, intent)

    /**
     * The index is published before the context check, so a null context still updates observers,
     * but nothing is saved or logged.
     */
    fun saveStyleIndex(context: Context?, index: Int) {
        viewModelScope.launch(DispatcherProvider.io()) {
            styleIndex.setValueSafely(index)
            val cxt = context ?: return@launch
            // Indexes other than 1 and 2 fall back to the first style entry
            val selected = cxt.resources.getStringArray(R.array.translate_result_style_entry_values)[if (index == 1 || index == 2) index else 0]
            saveStyle(cxt, selected)
            cxt.logEvent("Fl_overlay_style", hashMapOf("style" to selected))
        }
    }

    /**
     * Runs on viewModelScope's default dispatcher, not the one from DispatcherProvider.io(). For
     * example, a stored count of 1500 is published as 999. Start days are published uncapped.
     */
    fun loadCounters(context: Context) {
        viewModelScope.launch {
            // Use counters are capped at 999
            itemCount.setValueSafely(minOf(TranslateStats.readUseTimesAt1(context), 999))
            valueA.setValueSafely(minOf(TranslateStats.readUseTimesAt2(context), 999))
            valueB.setValueSafely(minOf(TranslateStats.readUseTimesAt3(context), 999))
            valueC.setValueSafely(minOf(TranslateStats.readUseTimesAt4(context), 999))
            valueD.setValueSafely(minOf(TranslateStats.readUseTimesAt5(context), 999))
            countR.setValueSafely(TranslateStats.readStartDayAt1(context))
            countS.setValueSafely(TranslateStats.readStartDayAt2(context))
            countT.setValueSafely(TranslateStats.readStartDayAt3(context))
            countU.setValueSafely(TranslateStats.readStartDayAt4(context))
            countV.setValueSafely(TranslateStats.readStartDayAt5(context))
            itemTotal.setValueSafely(minOf(TranslateStats.readUseTimesAt6(context), 999))
        }
    }

    // The LIVE tab's names: refresh reloads the languages, mode, overlay state and counters.
    fun refresh(context: Context) = checkFirstPermissionDialog(context)

    fun setModeIndex(context: Context, index: Int) = saveStyleIndex(context, index)

    /**
     * The setting is saved before the LiveData changes. The service is then started or stopped
     * with the application context, not an activity context.
     */
    fun toggleOverlayService(enabled: Boolean) {
        viewModelScope.launch {
            FloatingWindowUtils.saveFloatSetting(enabled)
            overlayEnabled.setValueSafely(enabled)
            if (enabled) {
                ServiceHelper.start(getApplication())
            } else {
                ServiceHelper.stop(getApplication())
            }
        }
    }
    /**
     * The first matching branch wins. With no permission, the stored setting is cleared and the
     * switch shows off. If the setting is open but the overlay feature is not enabled, the switch
     * shows on, the handler is marked as opened and an auto switch-on event is reported. If the
     * setting is closed, the switch shows off; otherwise it shows on.
     */
    fun applyOverlayState(context: Context?, enabled: Boolean) {
        when {
            !enabled -> {
                FloatingWindowUtils.saveFloatSetting(false)
                overlayEnabled.setValueSafely(false)
            }
            // This branch only updates state and reports the event; it does not start the service
            // the way toggleOverlayService does.
            FloatingWindowUtils.isFloatSettingOpen() && !FloatingWindowUtils.isOverlayFeatureEnabled(context) -> {
                overlayEnabled.setValueSafely(true)
                OverlayBroadcastHandler.instance.markFloatingOpened()
                context?.reportEvent("FL_switch_on_auto")
            }
            !FloatingWindowUtils.isFloatSettingOpen() -> {
                overlayEnabled.setValueSafely(false)
            }
            else -> {
                overlayEnabled.setValueSafely(true)
            }
        }
    }

}
