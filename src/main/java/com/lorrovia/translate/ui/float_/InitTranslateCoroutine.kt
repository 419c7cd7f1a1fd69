/*
 * Trims the text and takes source and target languages from the activity, or from its title tags
 * when unset. If detection finds the text already in the target language, it swaps them and
 * updates the dashboard codes, then asks the translate view model to translate.
 */
package com.lorrovia.translate.ui.float_

import com.lorrovia.translate.tool.identifierLanguage
import unnamed.Logger3

class InitTranslateCoroutine(
    private val text: String,
    private val activity: OverlayTranslateFlutterActivity,
) {
    suspend fun run() {
            val translateText = text.trim()
            // Input that is blank or only whitespace starts no translation.
            if (translateText.isEmpty()) return
            val source = activity.sourceLanguage ?: activity.getSourceTitleLanguageTag()
            // The original source stays in source so the swap below can still read it after
            // sourceLanguage changes.
            var sourceLanguage = source
            val target = activity.targetLanguage ?: activity.getTargetTitleLanguageTag()
            var targetLanguage = target
            val language: String? = identifierLanguage(translateText)
            // Exact string comparison: with source en and target zh, text detected as zh gives
            // source zh and target en.
            if (language == targetLanguage) {
                // 将当前语言置反
                sourceLanguage = targetLanguage
                targetLanguage = source

                activity.dashboardViewModel?.apply {
                    setPrimaryCode(sourceLanguage)
                    setSecondaryCode(targetLanguage)
                }
            }
            Logger3.log(
                "SkyTest",
                "init:translate:" + text + ", source:" + sourceLanguage + ", target:" + targetLanguage
            )
            activity.translateViewModel?.apply {
                translate(
                    activity,
                    translateText,
                    sourceLanguage,
                    targetLanguage,
                    moduleType = activity.moduleType
                        ?: "module_float_window"
                )
            }
    }
}
