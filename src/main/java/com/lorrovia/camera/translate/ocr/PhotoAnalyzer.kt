/*
 * Implements ImageAnalyzer and keeps a PaintHolder built from the given context, plus an optional
 * bitmap config.
 */
package com.lorrovia.camera.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.Keep
import unnamed.ImageAnalyzer
import unnamed.PaintHolder

class PhotoAnalyzer(context : Context) : ImageAnalyzer {
    /**
     * The annotation applies only to the getter.
     */
    @get:Keep
    var sourceConfig: Bitmap.Config? = null
    private val recognizer = PaintHolder(context)
    private var initialized : Boolean = true

    companion object
}
