package unnamed

import android.content.Context

/**
 * What the screen-translation language bar asks of its screen: open all texts in the app, or
 * translate again into the chosen languages.
 */
interface TranslateListener {
    fun explainInApp(context: Context, f: String?, t: String?)

    fun onSelected(fromLanguageCode: String, toLanguageCode: String)
}
