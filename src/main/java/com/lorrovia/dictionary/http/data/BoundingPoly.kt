/*
 * Holds the ordered vertices outlining one recognized region's polygon.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
data class BoundingPoly(
    val vertices: List<Vertex>
)
