/*
 * Draws an extra bitmap, taken from a resource attribute, over the text at a left and top pixel
 * offset, and mirrors the horizontal position for right-to-left locales. init reads the three
 * attributes once. onDraw loads the bitmap and creates the paint lazily on first use and caches
 * both for later draws.
 */
package com.lorrovia.translate.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.lorrovia.dictionary.translate.R

import java.util.Locale

import kotlin.math.max

import unnamed.toBitmap

class IconTextView : AppCompatTextView {
    private var mPaint: Paint? = null

    /**
     * Read from IconTextView styleable indices 0, 1 and 2. While mResId stays null, onDraw draws
     * only the text, and a missing offset counts as 0.
     */
    private var mResId: Int? = null
    private var mLeft: Float? = null
    private var mTop: Float? = null
    private var mBitmap: Bitmap? = null

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(
                attrs,
                R.styleable.IconTextView, defStyle, 0
            )
        
        if (a.hasValue(0))
            mResId = a.getResourceId(0, 0)

        if (a.hasValue(1))
            mLeft = a.getDimensionPixelOffset(1, 0).toFloat()

        if (a.hasValue(2))
            mTop = a.getDimensionPixelOffset(2, 0).toFloat()

        a.recycle()
    }

    private fun isRTL(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mResId?.let { resId ->
            if (mBitmap == null) {
                mBitmap = BitmapFactory.decodeResource(resources, resId)
            }
            // decodeResource returns null for resources that are not raster images, so the
            // drawable is loaded instead. Any type other than BitmapDrawable or GradientDrawable
            // leaves mBitmap null, so nothing extra is drawn and loading is tried again on every
            // draw.
            if (mBitmap == null) {
                when (val drawable = context.getDrawable(resId)) {
                    is BitmapDrawable -> {
                        mBitmap = drawable.bitmap
                    }
                    is GradientDrawable -> {
                        mBitmap = drawable.toBitmap()
                    }
                    else -> {}
                }
            }

            mBitmap?.let {
                if (mPaint == null) {
                    mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                }

                // A recycled bitmap is skipped, since drawing it would throw.
                if (!it.isRecycled) {
                    if (isRTL()) {
                        // Mirror the left offset without overwriting it, so repeated draws stay in place
                        val maxLeft  = measuredWidth - (mLeft ?: 0f) - it.width
                        // Example: measuredWidth 200, mLeft 10 and a 40 px wide bitmap give 150.
                        // When the bitmap is wider than the room left, the value is negative and
                        // is clamped to 0.
                        val rtlLeft = max(0f, maxLeft)
                        canvas.drawBitmap(it, rtlLeft, mTop ?: 0f, mPaint)
                    } else {
                        canvas.drawBitmap(it, mLeft ?: 0f, mTop ?: 0f, mPaint)
                    }
                }
            }
        }
    }
}
