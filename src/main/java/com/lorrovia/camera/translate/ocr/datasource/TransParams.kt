/*
 * Immutable pair of image metadata and a recognition language string.
 */
package com.lorrovia.camera.translate.ocr.datasource

import androidx.annotation.Keep
import unnamed.ImageMetadata

@Keep
data class TransParams(
    val metaData: ImageMetadata,
    val recognizeLanguage: String
)
