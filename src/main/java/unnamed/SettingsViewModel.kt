package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.lorrovia.dictionary.translate.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(application: Application) : AndroidViewModelBase(application) {

    private val primaryCode = MutableLanguageData<String>()
    val primaryCodeData: LiveData<String> = primaryCode

    private val secondaryCode = MutableLanguageData<String>()
    val secondaryCodeData: LiveData<String> = secondaryCode

    private val styleIndex = MutableLanguageData<Int>()
    val styleIndexData: LiveData<Int> = styleIndex

    private val overlayEnabled = MutableLanguageData<Boolean>()
    val overlayEnabledData: LiveData<Boolean> = overlayEnabled

    private val dialogEvent = MutableLanguageData<DialogEvent<Boolean>>()
    val dialogEventData: LiveData<DialogEvent<Boolean>> = dialogEvent

    private val permissionEvent = MutableLanguageData<Any>()
    val permissionEventData: LiveData<Any> = permissionEvent

    private val itemCount = MutableLanguageData<Int>()
    private val countR = MutableLanguageData<Any>()
    private val countS = MutableLanguageData<Any>()
    private val countT = MutableLanguageData<Any>()
    private val countU = MutableLanguageData<Any>()
    private val countV = MutableLanguageData<Any>()
    val itemCountData: LiveData<Int> = itemCount

    private val itemTotal = MutableLanguageData<Int>()
    val itemTotalData: LiveData<Int> = itemTotal

    private val valueA = MutableLanguageData<Int>()
    val valueAData: LiveData<Int> = valueA
    private val valueB = MutableLanguageData<Int>()
    val valueBData: LiveData<Int> = valueB

    private val valueC = MutableLanguageData<Int>()
    val valueCData: LiveData<Int> = valueC

    private val valueD = MutableLanguageData<Int>()
    val valueDData: LiveData<Int> = valueD

    private val valueE = MutableLanguageData<Int>()
    val valueEData: LiveData<Int> = valueE

    private val valueF = MutableLanguageData<Int>()
    val valueFData: LiveData<Int> = valueF

    fun checkFirstPermissionDialog(context: Context?) {
        if (context == null) return
        viewModelScope.launch(DispatcherProvider.io()) {
            primaryCode.updateValue(resolveLanguage(context))
            secondaryCode.updateValue(resolveFirstLanguage(context))
            styleIndex.updateValue(loadStyleIndex(context))
            val permissionGranted = isPermissionGranted(context)
            // A missing permission forces the float setting off. The checks below then see the
            // stored setting as off.
            applyOverlayState(context, permissionGranted)
            // The first-run dialog is offered at most once. The flag is written as true on every
            // path, so a later call never shows it, even if permission is still missing.
            val isShowFirstPermissionDialog = PreferenceHolder.getPreferences()!!.getBoolean("isShowFirstPermissionDialog", false)
            if (!permissionGranted && !isServiceEnabled(context) && !isShowFirstPermissionDialog) {
                PreferenceHolder.getPreferences()?.edit()?.putBoolean("isShowFirstPermissionDialog", true)?.apply()
                // The flag is persisted before the dialog event is posted. A repeat call that
                // starts before the dialog is handled will not post a second event.
                dialogEvent.updateValue(DialogEvent(true))
                loadCounters(context)
            } else {
                PreferenceHolder.getPreferences()?.edit()?.putBoolean("isShowFirstPermissionDialog", true)?.apply()
                loadCounters(context)
            }
        }
    }

    suspend fun readTranslateFlag(): Boolean = withContext(DispatcherProvider.io()) {
        // This key is shared with saveTranslateFlag. An unset key reads as true.
        PreferenceHolder.getPreferences()!!.getBoolean("overlay_translate_flutter_selected_language_type", true)
    }

    fun handleBroadcast(context: Context?, intent: Intent?) {
        viewModelScope.launch(DispatcherProvider.io()) {
            // Only the first entry replaces the code. A null or empty list leaves the current
            // value unchanged.
            context?.let { RecentLanguages.get(it, 3)?.firstOrNull()?.let { code -> primaryCode.updateValue(code) } }
            context?.let { RecentLanguages.get(it,4)?.firstOrNull()?.let { code -> secondaryCode.updateValue(code) } }
        }
    }

    fun setPrimaryCode(code: String) {
        primaryCode.updateValue(code)
    }

    suspend fun saveTranslateFlag(enabled: Boolean) {
        withContext(DispatcherProvider.io()) {
            PreferenceHolder.getPreferences()?.edit()?.putBoolean("overlay_translate_flutter_selected_language_type", enabled)?.apply()
        }
    }

    fun setSecondaryCode(code: String) {
        secondaryCode.updateValue(code)
    }

    fun saveStyleIndex(context: Context?, index: Int) {
        viewModelScope.launch(DispatcherProvider.io()) {
            styleIndex.updateValue(index)
            // The index is published even without a context. The chosen style is then neither
            // saved nor logged.
            val cxt = context ?: return@launch
            // Indexes other than 1 and 2 fall back to the first style entry
            val selected = cxt.resources.getStringArray(R.array.translate_result_style_entry_values)[if (index == 1 || index == 2) index else 0]
            saveStyle(cxt, selected)
            logEvent(cxt, "Fl_overlay_style", hashMapOf("style" to selected))
        }
    }

    fun loadCounters(context: Context) {
        viewModelScope.launch {
            // Use counters are capped at 999
            itemCount.updateValue(minOf(TranslateStats.readUseTimesAt1(context), 999))
            // Each use count is capped the same way. A count of 1500 shows as 999.
            valueA.updateValue(minOf(TranslateStats.readUseTimesAt2(context), 999))
            valueB.updateValue(minOf(TranslateStats.readUseTimesAt3(context), 999))
            valueC.updateValue(minOf(TranslateStats.readUseTimesAt4(context), 999))
            valueD.updateValue(minOf(TranslateStats.readUseTimesAt5(context), 999))
            // Start-day values are published without any cap.
            countR.updateValue(TranslateStats.readStartDayAt1(context))
            countS.updateValue(TranslateStats.readStartDayAt2(context))
            countT.updateValue(TranslateStats.readStartDayAt3(context))
            countU.updateValue(TranslateStats.readStartDayAt4(context))
            countV.updateValue(TranslateStats.readStartDayAt5(context))
            itemTotal.updateValue(minOf(TranslateStats.readUseTimesAt6(context), 999))
        }
    }

    fun toggleOverlayService(enabled: Boolean) {
        viewModelScope.launch {
            // The setting is saved before the state is published and the service is started or
            // stopped.
            FloatingWindowUtils.saveFloatSetting(enabled)
            overlayEnabled.updateValue(enabled)
            if (enabled) {
                ServiceHelper.start(getApplication())
            } else {
                ServiceHelper.stop(getApplication())
            }
        }
    }
    /**
     * Publishes overlay state from the stored float setting, with the permission result as an
     * override.
     */
    fun applyOverlayState(context: Context?, enabled: Boolean) {
        when {
            !enabled -> {
                FloatingWindowUtils.saveFloatSetting(false)
                overlayEnabled.updateValue(false)
            }
            // The setting is on but the overlay feature is not active. Overlay state is reported
            // as on, the opening is marked and the automatic switch-on is logged.
            FloatingWindowUtils.isFloatSettingOpen() && !FloatingWindowUtils.isOverlayFeatureEnabled(context) -> {
                overlayEnabled.updateValue(true)
                OverlayBroadcastHandler.instance.markFloatingOpened()
                reportEvent(context, "FL_switch_on_auto")
            }
            !FloatingWindowUtils.isFloatSettingOpen() -> {
                overlayEnabled.updateValue(false)
            }
            else -> {
                overlayEnabled.updateValue(true)
            }
        }
    }

}
