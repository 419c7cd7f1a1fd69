/*
 * Runs a translation on the io scheduler and delivers it as a Flowable of Trans on the main
 * thread. translate wraps emitTranslation, which may detect the source language, orders the
 * translation strategies from network state and the offline preference, runs them, and packs the
 * returned values into the Trans result. The bind helpers tie a request to an AutoTextView and
 * cancel that view's earlier request through a view tag.
 */
package com.lorrovia.overlay.translate

import android.content.Context
import android.text.TextUtils
import com.lorrovia.overlay.view.overlay.AutoTextView
import com.lorrovia.translate.STRATEGY
import com.lorrovia.translate.ui.tool.isOfflinePriority
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.FlowableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import unnamed.LanguageUtils
import unnamed.NetworkUtils
import unnamed.R
import unnamed.TranslationRunner
import unnamed.bindToView

object TranslationHelper {

    /**
     * Nothing runs until subscription, so each subscriber starts its own translation; the emitter
     * buffers items, and results arrive on the main thread.
     */
    fun translate(context: Context, source: String?, targetLanguage: String, sourceText: String, module: String): Flowable<Trans> {
        return Flowable.create<Trans>({ emitter: FlowableEmitter<Trans> ->
            emitTranslation(source, targetLanguage, sourceText, context, emitter)
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun emitTranslation(source: String?, targetLanguage: String, sourceText: String, context: Context, emitter: FlowableEmitter<Trans>) {
        val trans = Trans(source, targetLanguage, sourceText)
        try {
                                                                                       // Example: source "auto" with a 20-character text is
                                                                                       // replaced by the detected language, while a text of
                                                                                       // 15 characters or fewer passes the original "auto"
                                                                                       // or null on unchanged.
                                                                                       var sourceLang = source
            // Longer texts without a given source language get it detected first
            if ((source == null || source == "auto") && sourceText.length > 15) {
                sourceLang = runBlocking { LanguageUtils.detectLanguage(sourceText) }
            }

            // Order in which the translation sources are tried
            val serverFirst = !context.isOfflinePriority()
            val isGoodNetwork = NetworkUtils.isGoodNetwork()
            // STORE is always tried first; without a good network OFFLINE comes before SERVER
            // whatever the server-first setting.
            val strategies = if (isGoodNetwork) {
                if (serverFirst) {
                        arrayOf(STRATEGY.STORE, STRATEGY.SERVER, STRATEGY.OFFLINE)
                } else {
                        arrayOf(STRATEGY.STORE, STRATEGY.OFFLINE, STRATEGY.SERVER)
                }
            } else {
                arrayOf(STRATEGY.STORE, STRATEGY.OFFLINE, STRATEGY.SERVER)
            }

            // Blocks the io thread until the runner has tried the strategies in order.
            val result = runBlocking {
                TranslationRunner.translateWithStrategies(context, sourceText, sourceLang, targetLanguage, *strategies)
            }

            val errorMessage = result.getString("extra_translator_error_message")
            val transText = result.getString("extra_translator_target_text")
            val actualSource = result.getString("extra_translator_source")

            // An empty or null target text counts as failure (-1, Trans.FAILURE) even when no
            // error message came back, and any text gives 0 (SUCCESS); a missing source becomes
            // "unknown".
            val code = if (TextUtils.isEmpty(transText)) -1 else 0
            trans.result = Trans.TransResult2(
                code = code,
                text = transText,
                errorMessage = errorMessage,
                source = actualSource ?: "unknown"
            )
            // A result that arrives after the subscriber cancelled is dropped instead of emitted.
            if (!emitter.isCancelled) {
                emitter.onNext(trans)
            }
        } catch (err: Exception) {
            err.printStackTrace()
            val args: String? = err.message
            trans.result = Trans.TransResult2(code = -1, errorMessage = args)
            if (!emitter.isCancelled) {
                emitter.onError(err)
            }
        }
    }

    fun bindTranslation(context: Context, tvTranslation: AutoTextView, sourceText: String, source: String?, targetLanguage: String, onNext: Consumer<Trans>): Disposable {
        // The view is cleared first so old text is not shown while the new request runs; emitError
        // turns errors into a failed Trans passed to onNext, so callers handle both outcomes in
        // one consumer.
        tvTranslation.text = ""
        return bindTranslationDisposable(context, tvTranslation, source, targetLanguage, sourceText, onNext, Consumer { err: Throwable ->
            emitError(source, targetLanguage, sourceText, onNext, err)
        })
    }

    /**
     * Builds a Trans with code -1 and the throwable's message, which is null when err is null.
     */
    fun emitError(source: String?, targetLanguage: String, sourceText: String, onNext: Consumer<Trans>, err: Throwable?) {
        err?.printStackTrace()
        val trans = Trans(source, targetLanguage, sourceText)
        trans.result = Trans.TransResult2(code = -1, errorMessage = err?.message)
        onNext.accept(trans)
    }

    /**
     * Unlike bindTranslation, errors reach onError and nothing is tied to a view, so the caller
     * must dispose the result.
     */
    fun translateWithCallbacks(context: Context, sourceText: String, source: String?, targetLanguage: String, onNext: Consumer<Trans>, onError: Consumer<Throwable>): Disposable {
        return translate(context, source, targetLanguage, sourceText, "module_overlay_edit").subscribe(onNext, onError)
    }

    fun bindTranslationDisposable(
        context: Context, view: AutoTextView, source: String?, targetLanguage: String, sourceText: String,
        onNext: Consumer<Trans>, onError: Consumer<Throwable>
    ): Disposable {
        // The view keeps its current request's Disposable under this tag; disposing it before a
        // new request stops a slower earlier translation from reaching the view after a newer one.
        val tag = R.id.id_translation_view_disposable
        val oldDisposable = view.getTag(tag) as? Disposable
        if (oldDisposable != null && !oldDisposable.isDisposed) {
            oldDisposable.dispose()
        }
        val disposable = translate(context, source, targetLanguage, sourceText, "module_overlay_text")
            .bindToView(view)
            .subscribe(onNext, onError)

        view.setTag(tag, disposable)
        return disposable
    }
}
