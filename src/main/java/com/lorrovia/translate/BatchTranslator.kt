/*
 * Translates a list of items in three passes, filling each item's translation in place and
 * returning the same list. Cached translations are read first through loadCached. Items with no
 * cached text, or an empty one, go to translateText, which uses on-device ML Kit models only when
 * both language models are already downloaded. Items that still fail are grouped by target
 * language and sent to MultiTextTranslator, and every new result is stored with saveCached.
 */
package com.lorrovia.translate

import android.content.Context
import android.text.TextUtils
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import unnamed.TranslateItem
import kotlin.coroutines.cancellation.CancellationException

/**
 * 翻译
 */
suspend fun translateAll(context: Context, translateList: List<TranslateItem>): List<TranslateItem> {
    try {
        // 1. 查询翻译缓存
        val cacheNotMatch = ArrayList<TranslateItem>()
        for (item in translateList) {
            val cache = loadCached(
                context,
                item.sourceLanguage,
                item.targetLanguage,
                item.text
            )
            // A non-null cache hit is kept even when it is empty, but an empty hit still goes on
            // to be retranslated below.
            if (cache != null) {
                item.translation = cache
            }
            if (TextUtils.isEmpty(cache)) {
                cacheNotMatch.add(item)
            }
        }
        // 2. 查询模型支持
        val modelNotMatch = ArrayList<TranslateItem>()
        for (item in cacheNotMatch) {
            val source = item.sourceLanguage
            // An item with no source language cannot use the single-pair models, so it goes
            // straight to the multi-language pass.
            if (source != null) {
                val translateResult = translateText(source, item.targetLanguage, item.text)
                val value = translateResult.getOrNull()
                // On failure this sets translation to null, replacing any empty value copied from
                // the cache.
                item.translation = value
                if (translateResult.isSuccess && value != null) {
                    saveCached(
                        context,
                        item.sourceLanguage,
                        item.targetLanguage,
                        item.text,
                        value
                    )
                }
                if (translateResult.isFailure) {
                    modelNotMatch.add(item)
                }
            } else {
                modelNotMatch.add(item)
            }
        }
        // Returning here skips building any MultiTextTranslator when every item was handled by the
        // cache or the downloaded models.
        if (modelNotMatch.isEmpty()) {
            return translateList
        }
        // 3. 多语种翻译
        for ((targetLanguage, group) in modelNotMatch.groupBy { it.targetLanguage }) {
            // The source language is passed as null, so the items in a group may have different
            // source languages.
            val multi = MultiTextTranslator.Builder(context.applicationContext) //
                .setSourceLanguage(null) //
                .setTargetLanguage(targetLanguage) //
                .setTexts(ArrayList(group.map { it.text })) //
                .build()
            // 4. 执行翻译
            val result = multi.execute()
            if (!result.isSuccess) {
                continue
            }
            val translations = result.translations
            // Results are matched to items by position, so a count mismatch would pair texts with
            // the wrong items. The whole group is skipped instead, and its items keep the null set
            // in pass 2.
            if (translations.size != group.size) {
                continue
            }
            // 5. 记录翻译结果
            translations.forEachIndexed { index, s ->
                val item = group[index]
                item.translation = s
                saveCached(
                    context,
                    item.sourceLanguage,
                    item.targetLanguage,
                    item.text,
                    s
                )
            }
        }
        return translateList
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops. Other errors are logged, and the
        // list is returned with whatever translations were filled in so far.
        if (e is CancellationException) throw e
        e.printStackTrace()
        return translateList
    }
}

/**
 * 翻译任何语种,单独翻译
 * 仅使用已有模型的语箱翻译
 */
fun translateText(
    sourceLanguage: String,
    targetLanguage: String,
    text: String
): Result<String> {
    try {
        // fromLanguageTag returns null for a tag ML Kit does not support, so no model lookup is
        // attempted for it.
        val from = TranslateLanguage.fromLanguageTag(sourceLanguage)
        val to = TranslateLanguage.fromLanguageTag(targetLanguage)
        if (from == null || to == null) {
            return Result.failure(Exception("not support language:${sourceLanguage} or ${targetLanguage}"))
        }
        // 查询remote model
        val manager = RemoteModelManager.getInstance()
        val fromModel = TranslateRemoteModel.Builder(from).build()
        // Tasks.await blocks the calling thread and throws if called on the main thread; the outer
        // catch turns that into a failure. Models are only checked here, never downloaded.
        if (!Tasks.await(manager.isModelDownloaded(fromModel))) {
            return Result.failure(Exception("${sourceLanguage} model is not download"))
        }
        val toModel = TranslateRemoteModel.Builder(to).build()
        if (!Tasks.await(manager.isModelDownloaded(toModel))) {
            return Result.failure(Exception("${targetLanguage} model is not download"))
        }
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(from)
            .setTargetLanguage(to)
            .build()
        val translator = Translation.getClient(options)
        val value = try {
            Tasks.await(translator.translate(text))
        } finally {
            translator.close()
        }
        return Result.success(value)
    } catch (e: Exception) {
        e.printStackTrace()
        return Result.failure(e)
    }
}

/**
 * Callers reach the batch and single translations through this object.
 */
object BatchTranslator {
    /**
     * The fully qualified call is needed, because a bare translateAll here would resolve to this
     * member and call itself forever.
     */
    suspend fun translateAll(context: Context, translateList: List<TranslateItem>): List<TranslateItem> =
        com.lorrovia.translate.translateAll(context, translateList)

    fun translateText(sourceLanguage: String, targetLanguage: String, text: String): Result<String> =
        com.lorrovia.translate.translateText(sourceLanguage, targetLanguage, text)
}
