/*
 * Pairs an optional bitmap with a required IntArray of colors.
 */
package com.lorrovia.camera.translate.ocr.datasource

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class RenderSource(
        var bitmap: Bitmap? = null,
        var colors: IntArray
)
