/*
 * A WebView that ignores touch input: onTouchEvent returns false without calling super, so touches
 * are never handled or consumed here.
 */
package com.lorrovia.translate.ui.main.view

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

internal class CustomWebView(context: Context) : WebView(context) {
  override fun onTouchEvent(event: MotionEvent): Boolean {
    return false
  }
}
