/*
 * Logs the start-learn analytics event, tagged with the dictionary module.
 */
package com.lorrovia.translate.ui.dictionary

import unnamed.logEvent

internal fun logStartLearnAction(activity: DictionaryTranslateResultActivity) {
    activity.logEvent("Trans_start_learn", mapOf("moduleType" to "module_dictionary"))
}
