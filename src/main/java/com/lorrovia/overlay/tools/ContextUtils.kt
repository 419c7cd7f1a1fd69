/*
 * Adds two extension helpers: one sets a TextView's text color from a color resource id, the other
 * asks the running Application, by reflection, whether a text and language pair is a favorite.
 */
package com.lorrovia.overlay.tools

import android.app.Application
import android.content.Context
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.Keep

fun TextView.setTextColorRes(@ColorRes colorId: Int) {
    setTextColor(this.context.resources.getColor(colorId))
}

@Keep
fun Application.isFavorite(
    source: String,
    sourceLanguage: String,
    targetLanguage: String
): Boolean {
    return try {
        val clazz = javaClass
        // Looks up a public isFavorite(Context, String, String, String) on the application's
        // runtime class; a missing method, a thrown exception or a non-Boolean result all give
        // false.
        val methodIsFavorite = clazz.getMethod(
            "isFavorite",
            Context::class.java,
            String::class.java,
            String::class.java,
            String::class.java
        )
        val result = methodIsFavorite.invoke(this, this, source, sourceLanguage, targetLanguage)
        (result as? Boolean) ?: false
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
