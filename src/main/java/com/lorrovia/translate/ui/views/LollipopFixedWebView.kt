/*
 * A WebView whose constructors all pass the given Context through getFixedContext before calling
 * the superclass. In the shown code, that function logs the SDK level and returns the same Context
 * unchanged.
 */
package com.lorrovia.translate.ui.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView
import androidx.annotation.Keep
import unnamed.Logger3

@Keep
class LollipopFixedWebView : WebView {

    constructor(context: Context) : super(Companion.getFixedContext(context))

    constructor(context: Context, attrs: AttributeSet) : super(Companion.getFixedContext(context), attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(Companion.getFixedContext(context), attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(Companion.getFixedContext(context), attrs, defStyle, defStyleRes)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int, privateBrowsing: Boolean) : super(Companion.getFixedContext(context), attrs, defStyle, privateBrowsing)

    companion object {
        // This lives in the companion because it runs as a constructor argument, before any
        // instance exists.
        fun getFixedContext(context: Context): Context {
            Logger3.log("SkyWebView", "getFixedContext:" + Build.VERSION.SDK_INT)
            return context
        }
    }


}
