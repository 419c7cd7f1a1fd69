/*
 * Wraps a nullable CompleteResult reference inside a Binder object.
 */
package com.lorrovia.camera.translate.ocr.datasource

import android.os.Binder
import androidx.annotation.Keep

@Keep
data class CompleteTransfer(
    var completeResult: CompleteResult?
): Binder()
