/*
 * Passes the finished dictionary data to the activity's translateDone from a suspend context.
 */
package com.lorrovia.translate.ui.float_

import com.lorrovia.translate.ui.dictionary.info.DictionaryData

class TranslateDoneCoroutine(
    private val activity: OverlayTranslateFlutterActivity,
    private val data: DictionaryData
) {
    suspend fun run() {
        activity.translateDone(data)
    }
}
