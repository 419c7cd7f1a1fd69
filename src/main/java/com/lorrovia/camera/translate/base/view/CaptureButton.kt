/*
 * Custom capture button drawn by one of two CaptureState objects. cameraState draws three
 * concentric circles (white, a style-colored ring, a white core), and resultState draws a restart
 * bitmap. Each state also fixes the view's square size from a dimension resource, so setState
 * requests a new layout. startAnim runs a 50 ms fade-and-shrink by changing mAlpha and
 * transformRate, and revertAnim cancels it and restores both values. setStyle only swaps the ring
 * color.
 */
package com.lorrovia.camera.translate.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import androidx.core.content.ContextCompat
import com.lorrovia.camera.translate.activity.CameraActivity
import unnamed.CaptureState
import unnamed.ColorIds
import unnamed.DimenIds
import unnamed.MipmapIds

class CaptureButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var mPaint = Paint()
    /**
     * Shared by both states, so the fade also dims the restart bitmap.
     */
    private var mAlpha = 255

    private val transparentAnim = TransparentAnim()

    /**
     * Scale factor for the circles: 1 at rest, down to 0.75 at the end of the animation.
     */
    private var transformRate = 1f

    private var mStyle: CameraActivity.Style = CameraActivity.Style.V3

    inner class TransparentAnim : Animation() {
        /**
         * Timing is set here, when the animation starts; linear, so interpolatedTime rises evenly
         * over 50 ms.
         */
        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            duration = 50L
            fillAfter = true
            interpolator = LinearInterpolator()
        }

        override fun applyTransformation(interpolatedTime: Float, transformation: Transformation?) {
            super.applyTransformation(interpolatedTime, transformation)
            // At time 1: 255 - (127.5).toInt() = 128 and rate 0.75; at time 0.5: 255 - 63 = 192
            // and rate 0.875.
            mAlpha = 255 - (interpolatedTime * 0.5 * 255).toInt()
            transformRate = 1 - interpolatedTime * 0.25f
            // The fade works through the fields read in cameraDraw, so the view must redraw on
            // each frame.
            postInvalidate()
        }
    }

    init {
        mPaint.isAntiAlias = true
        val bg = this.background
        val color = ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                ColorIds.capture_foreground
            )
        )
        // The existing background becomes the ripple's content layer, tinted with
        // capture_foreground.
        background = RippleDrawable(color, bg, null)
    }

    private val mRestartBitmap: Bitmap = BitmapFactory.decodeResource(
        context.resources,
        MipmapIds.ic_restart
    )

    inner class CameraState : CaptureState {
        override fun draw(canvas: Canvas) {
            cameraDraw(canvas)
        }

        // Ignores the parent's specs; the size is always the camera_capture dimension, square.
        override fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            this@CaptureButton.setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(DimenIds.camera_capture),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(DimenIds.camera_capture),
                    MeasureSpec.EXACTLY
                )
            )
        }
    }

    val cameraState = CameraState()

    inner class ResultState : CaptureState {
        override fun draw(canvas: Canvas) {
            mPaint.alpha = mAlpha
            // Drawn unscaled at the top-left corner, so the bitmap should fit the
            // translation_result size.
            canvas.drawBitmap(mRestartBitmap, 0f, 0f, mPaint)
        }

        override fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            this@CaptureButton.setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(DimenIds.translation_result),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(DimenIds.translation_result),
                    MeasureSpec.EXACTLY
                )
            )
        }
    }

    val resultState = ResultState()

    /**
     * Must come after cameraState, because property initializers run in declaration order; a null
     * state draws nothing.
     */
    private var state: CaptureState? = cameraState

    private fun cameraDraw(canvas: Canvas) {
        mPaint.color = Color.WHITE
        mPaint.alpha = mAlpha
        // The center uses measuredHeight for both axes, which relies on the states measuring a
        // square view.
        var d = measuredHeight / 2f
        var radius = measuredHeight / 2f
        radius *= transformRate
        // Example with height 200 at rest: radii are 100, then 100 - 8 = 92, then 92 - 8 = 84; at
        // rate 0.75 they become 75, 69 and 63.
        canvas.drawCircle(
            d,
            d, radius, mPaint
        )

        d = measuredHeight / 2f
        radius = measuredHeight / 2f
        var strokeWidth = 8f
        radius *= transformRate
        strokeWidth *= transformRate
        // The when expression covers every Style, so adding a style needs a new branch here.
        mPaint.color = when (mStyle) {
            CameraActivity.Style.V3 -> {
                ContextCompat.getColor(
                    context,
                    ColorIds.pickerview_bg_topbar
                )
            }
            CameraActivity.Style.V4 -> {
                ContextCompat.getColor(
                    context,
                    ColorIds.pickerview_bg_topbar_v4
                )
            }
        }

        mPaint.alpha = mAlpha
        canvas.drawCircle(d, d, radius - strokeWidth, mPaint)

        d = measuredHeight / 2f
        radius = measuredHeight / 2f
        var stroke2Width = 8f
        radius *= transformRate
        stroke2Width *= transformRate
        mPaint.color = Color.WHITE
        mPaint.alpha = mAlpha
        canvas.drawCircle(
            d,
            d,
            radius - strokeWidth - stroke2Width,
            mPaint
        )
    }

    override fun onDraw(canvas: Canvas) {
        state?.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        state?.measure(widthMeasureSpec, heightMeasureSpec)
    }

    fun startAnim() {
        startAnimation(transparentAnim)
    }

    fun revertAnim() {
        // Cancelling does not restore the fields TransparentAnim changed, so they are reset by
        // hand before redrawing.
        animation?.cancel()
        mAlpha = 255
        transformRate = 1f
        invalidate()
    }

    fun setState(captureState: CaptureState?) {
        this.state = captureState
        // The new state may have a different size, so layout is redone, not just redrawn.
        requestLayout()
    }

    fun setStyle(style: CameraActivity.Style){
        mStyle = style
        invalidate()
    }
}
