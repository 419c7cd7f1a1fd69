/*
 * Holds the state of a web-page translation screen. It turns a page address, a target language and
 * an optional source language into a translator URL, published through result, and exposes
 * progress, language-change and error streams as LiveData. translate stores the parameters, then
 * on an IO coroutine publishes the built URL, loads the saved language history from preferences
 * and records the language used. setTargetLang changes the language and emits it. The URL helpers
 * wrap a page in the translator address, unwrap it again, or reduce either form to a bare host.
 * The list of recent languages lives in memory and is mirrored as JSON in preferences, capped at
 * five entries.
 */
package com.lorrovia.translate.ui.webview.trans

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.DispatcherProvider
import unnamed.Event
import unnamed.LiveDataUtils
import unnamed.PreferenceHolder
import unnamed.WebConfig
import unnamed.encodeUtmCampaign
import unnamed.withQueryParameter
import kotlin.math.max
import kotlin.math.min

class TransViewModel : ViewModel() {


    companion object

    // translation result
    private val resultSource = MutableLiveData<String>()
    val result: LiveData<String> = resultSource

    // loading progress
    private val progressSource = MutableLiveData<Int>()
    val progress: LiveData<Int> = progressSource

    // translation parameters
    private val sourceUrlSource = MutableLiveData<String>()
    private val targetLangSource = MutableLiveData<String>()
    private val sourceLangSource = MutableLiveData<String>()
    private val languageEventSource = MutableLiveData<Event<String?>>()
    val languageEvent: LiveData<Event<String?>> = languageEventSource

    // error flow
    private val errorSource = MutableLiveData<Event<Int?>>()
    val error: LiveData<Event<Int?>> = errorSource

    // UI properties
    val sourceUrl
        get() = sourceUrlSource.value

    // history of recently used target language codes
    private val history = ArrayList<String>()

    /**
     * Preferences key for the serialized history, formed as the decimal string of a fixed integer;
     * both reading and writing use it, so changing it leaves stored history unread.
     */
    private val historyKey
        get() = (-998187406).toString()


    /**
     * Prepare configuration and start the translation flow.
     */
    fun translate(
        url: String,
        toLangCode: String,
        from: String?
    ) {

        LiveDataUtils.set(sourceUrlSource, url)

        // use the provided target language if none is set yet
        if (targetLangSource.value == null)
            // Only the first call seeds the target language; later calls keep a language chosen
            // through setTargetLang, and the coroutine below reads the stored value in preference
            // to toLangCode.
            LiveDataUtils.set(targetLangSource, toLangCode)

        // store source language
        LiveDataUtils.set(sourceLangSource, from)

        viewModelScope.launch(DispatcherProvider.io()) {

            val lang = targetLangSource.value ?: toLangCode

            publishResult(url, lang, from)

            // On every call the stored entries are appended to the in-memory list before the new
            // entry is saved.
            initHistory()

            saveHistoryEntry(lang)
        }
    }

    /**
     * Alter translation configuration if necessary.
     *
     * Returns true if the target language changed, false if it was
     * already set to [code].
     */
    fun setTargetLang(code: String): Boolean {

        // Returning false on an equal code skips the event and the history write, so re-selecting
        // the current language does nothing.
        if (code == targetLangSource.value) return false

        LiveDataUtils.set(targetLangSource, code)

        emitTargetLang()

        // Launched on viewModelScope's default dispatcher, so the list is changed there and only
        // the preference write moves to IO.
        viewModelScope.launch { saveHistoryEntry(code) }

        return true
    }

    fun setProgress(value: Int) {
        // Clamps into 0..100, so 150 becomes 100 and -5 becomes 0.
        LiveDataUtils.set(progressSource, min(100, max(0, value)))
    }

    /**
     * Propagate the target language value if available.
     */
    fun emitTargetLang() {
        val languageCode = targetLangSource.value ?: return
        LiveDataUtils.set(languageEventSource, Event(languageCode))
    }

    /**
     * Record an error and emit the event.
     */
    fun setError(errorCode: Int) {
        LiveDataUtils.set(errorSource, Event(errorCode))
    }

    fun clearError() {
        LiveDataUtils.set(errorSource, null)
    }

    /**
     * Returns true if the current error code is negative
     */
    fun hasError(): Boolean {
        // True only when an event is present and its wrapped code is below zero; after clearError
        // the value is null and this returns false.
        return errorSource.value is Event<*>
                && (errorSource.value?.value as Int) < 0
    }

    fun clearState() {
    }

    fun parseTargetParam(url: String
    ) = Uri.parse(url).getQueryParameter("to")

    private fun resolveUrl(url: String?
    ) = unwrapUrl(url)

    fun unwrapUrl(url: String?
    ): String? {

        if (url == null) return null

        if (!isTranslateUrl(url)) return url

        // A translator URL is unwrapped to its url query parameter; if that parameter is absent,
        // the translator URL itself is returned.
        return Uri.parse(url)
            .getQueryParameter("url") ?: url
    }

    fun resolveTranslateUrl(url: String?
    ) = buildTranslateUrl(url)

    fun buildTranslateUrl(url: String?): String? {

        if (url == null) return null

        // Already-wrapped addresses pass through unchanged, so wrapping twice gives the same
        // result; otherwise the stored languages are used, with en when no target is set yet.
        if (isTranslateUrl(url)) return url

        val lang = targetLangSource.value ?: "en"
        return buildQuery(url, lang, sourceLangSource.value).toString()
    }

    fun extractHost(url: String?
    ): String? {

        // resolve the actual url
        val address = resolveUrl(url) ?: return null

        // extract from protocol
        var host = when {
            address.contains("://") -> address.split("://")[1]
            else -> address
        }

        // remove fragment and query
        host = when {
            host.contains("#") -> host.split("#")[0]
            else -> host
        }

        host = when {
            host.contains("?") -> host.split("?")[0]
            else -> host
        }

        // extract host without path
        var slash = host.indexOf("/")
        // A slash at index 0 does not count as the start of a path.
        if (slash > 0) host = host.substring(0, slash)

        // remove www
        val WWW = "www."
        if (host.startsWith(WWW, ignoreCase = true)) host = host.substring(WWW.length)

        // remove any trailing slash
        if (host.endsWith("/")) host = host.substring(0, host.length - 1)

        return host
    }


    /**
     * Matches only a URL that starts with the configured base and contains the translate path with
     * its query mark, which is the shape buildQuery produces.
     */
    private fun isTranslateUrl(url: String
    ) = url.startsWith(WebConfig.baseUrl()) && url.contains("text/web/translate/v1?")

    fun withTargetParam(uri: Uri?,
                        code: String): Uri? {

        return uri?.withQueryParameter("to", code)
    }

    private fun buildQuery(url: String,
                           toLang: String,
                           from: String?): StringBuilder {

        val builder = StringBuilder()
        // Produces base + text/web/translate/v1?url=<page>&to=de; the page goes through
        // encodeUtmCampaign, while language codes are appended as given.
        builder
            .append(WebConfig.baseUrl())
            .append("text/web/translate/v1?")
            .append("url").append("=").append(encodeUtmCampaign(url))
            .append("&")
            .append("to").append("=").append(toLang)

        // from is appended only when known, adding &from=en at the end.
        if (from != null) builder.append("&from=").append(from)

        return builder
    }


    suspend private fun initHistory() = withContext(DispatcherProvider.io()) {

        val prefs = PreferenceHolder.preferences()
        // A missing preferences store raises NullPointerException; an absent key yields an empty
        // string, which Gson parses to null, so nothing is added.
        val str = prefs?.getString(historyKey, "") ?: throw NullPointerException(
            "null cannot be cast to non-null type kotlin.String"
        )
        val turnsType = object : TypeToken<ArrayList<String>>() {}.type

        val serialized = Gson().fromJson<ArrayList<String>>(str, turnsType)

        serialized?.let { history.addAll(it) }
    }

    fun distinctHistory(): ArrayList<String> {

        val list = ArrayList<String>()

        // Keeps the first occurrence of each code in order, so [de, fr, de] becomes [de, fr].
        for (string in history) {
            if (!list.contains(string)) list.add(string)
        }

        return list
    }

    private fun publishResult(url: String,
                              lang: String,
                              from: String?) {

        val query = buildQuery(url, lang, from)

        LiveDataUtils.set(resultSource, query.toString())
    }

    suspend private fun saveHistoryEntry(toLangCode: String) {

        // remove duplicate elements
        if (history.contains(toLangCode)) history.remove(toLangCode)

        // prepend the language code
        history.add(0, toLangCode)

        // Moving a code to the front and trimming to five keeps most-recent-first order; saving de
        // into [fr, de, en] gives [de, fr, en].
        while (history.size > 5) history.removeLast()

        // The list is changed on the caller's dispatcher, then serialized and written on IO; apply
        // stores the change asynchronously.
        withContext(DispatcherProvider.io()) {

            val key = historyKey

            val str = Gson().toJson(history)

            PreferenceHolder.preferences()
                ?.edit()
                ?.putString(key, str)
                ?.apply()
        }
    }
}
