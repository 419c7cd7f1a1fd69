/*
 * Context extension isSystemApp, which returns false for every context.
 */
package com.lorrovia.translate.global

import android.content.Context
import androidx.annotation.Keep

@Keep
fun Context.isSystemApp(): Boolean {
  return false
}
