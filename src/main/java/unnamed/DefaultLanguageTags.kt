package unnamed

import android.content.Context

// The quick translate window's languages before any has been chosen: the last used first (list 3)
// and second (list 4) languages, else English and the device language.

fun Context.defaultSourceLanguageTag(): String = getLanguageList(this, 3).firstOrNull() ?: getEnglishTag()

fun Context.defaultTargetLanguageTag(): String = getLanguageList(this, 4).firstOrNull() ?: getDeviceLanguage()
