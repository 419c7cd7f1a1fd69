package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

/**
 * A corner of an OCR bounding box, in image pixels; a missing coordinate is null.
 */
@Keep
data class Vertex(
    val x: Int?,
    val y: Int?
)
