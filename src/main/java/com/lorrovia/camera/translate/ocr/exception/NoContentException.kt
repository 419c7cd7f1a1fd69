/*
 * Plain exception with an optional message, kept intact by code shrinkers through @Keep.
 */
package com.lorrovia.camera.translate.ocr.exception

import androidx.annotation.Keep

@Keep
class NoContentException(message: String? = null) : Exception(message)
