/*
 * Paints a solid frame over the view's padding and can stroke an arc in any of its four corners.
 * Each corner has its own group of fields (enable flag, stroke width, oval size, start and sweep
 * angle), and rightTop, leftTop, rightBottom or leftBottom replaces a group as a whole. onDraw
 * fills the padding bands with color and then calls the four arc helpers in a fixed order. All of
 * them share one Paint, so each resets style and width first, and since no setter invalidates,
 * changes appear on the next draw.
 */
package com.lorrovia.translate.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import unnamed.DimensUtils

class CoverView: View {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The view's own background is made transparent, so only the padding frame and the arcs from
     * onDraw show.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)  : super(context, attrs, defStyleAttr){
        setBackgroundColor(Color.TRANSPARENT)
    }

    // 右上角弧形的参数配置
    private var rightTopEnable = false
    /**
     * Every corner arc starts disabled, so nothing but the padding fill is drawn until one of the
     * corner setters enables it.
     */
    private var rightTopStrokeWidth = DimensUtils.dp(12f).toFloat()
    private var rightTopOvalWidth = DimensUtils.dp(45f).toFloat() // 椭圆宽度（就是指定长度的弧顶在边上的长度)
    private var rightTopOvalHeight = DimensUtils.dp(55f).toFloat() // 椭圆高度
    /**
     * Angles follow Canvas.drawArc, where 0 is the 3 o'clock point and a negative sweep runs
     * counterclockwise. Start 0 with sweep -90 traces the oval's top-right quarter, from its right
     * edge up to its top.
     */
    private var rightTopStartAngle = 0f // 起始角度
    private var rightTopSweepAngle = -90f // 扫过的角度
    // 左上角弧形的参数配置
    private var leftTopEnable = false
    private var leftTopStrokeWidth = DimensUtils.dp(12f).toFloat()
    private var leftTopOvalWidth = DimensUtils.dp(45f).toFloat() // 椭圆宽度（就是指定长度的弧顶在边上的长度)
    private var leftTopOvalHeight = DimensUtils.dp(55f).toFloat() // 椭圆高度
    /**
     * Start -90 is the 12 o'clock point, and sweeping -90 from there runs left to 9 o'clock, the
     * top-left quarter.
     */
    private var leftTopStartAngle = -90f // 起始角度
    private var leftTopSweepAngle = -90f  // 扫过的角度
    // 右下角弧形的参数配置
    private var rightBottomEnable = false
    /**
     * This corner defaults to a thinner 8 dp stroke and a round 45×45 dp oval. Start 0 with sweep
     * +90 runs clockwise down to 6 o'clock, the bottom-right quarter.
     */
    private var rightBottomStrokeWidth = DimensUtils.dp(8f).toFloat()
    private var rightBottomOvalWidth = DimensUtils.dp(45f).toFloat() // 椭圆宽度（就是指定长度的弧顶在边上的长度)
    private var rightBottomOvalHeight = DimensUtils.dp(45f).toFloat() // 椭圆高度
    private var rightBottomStartAngle = 0f // 起始角度
    private var rightBottomSweepAngle = 90f  // 扫过的角度
    // 左下角弧形的参数配置
    private var leftBottomEnable = false
    private var leftBottomStrokeWidth = DimensUtils.dp(12f).toFloat()
    private var leftBottomOvalWidth = DimensUtils.dp(45f).toFloat() // 椭圆宽度（就是指定长度的弧顶在边上的长度)
    private var leftBottomOvalHeight = DimensUtils.dp(45f).toFloat() // 椭圆高度
    /**
     * Start -180 is the 9 o'clock point, and sweeping -90 runs down to 6 o'clock, the bottom-left
     * quarter.
     */
    private var leftBottomStartAngle = -180f // 起始角度
    private var leftBottomSweepAngle = -90f  // 扫过的角度

    /**
     * Opaque white, used for both the padding fill and every arc.
     */
    private var color = 0xFFFFFFFF.toInt()

    /**
     * One Paint serves the fill and all four arcs, so any new drawing step must set style and
     * stroke width itself.
     */
    private val mPaddingPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * All six top-right values are replaced at once. The two angles default to their current
     * values, so leaving them out keeps the arc's direction. The other three corner setters follow
     * the same pattern.
     */
    fun rightTop(rightTopEnable: Boolean, rightTopStrokeWidth: Float, rightTopOvalWidth: Float, rightTopOvalHeight: Float, rightTopStartAngle: Float = this.rightTopStartAngle, rightTopSweepAngle: Float = this.rightTopSweepAngle) {
        this.rightTopEnable = rightTopEnable
        this.rightTopStrokeWidth = rightTopStrokeWidth
        this.rightTopOvalWidth = rightTopOvalWidth
        this.rightTopOvalHeight = rightTopOvalHeight
        this.rightTopStartAngle = rightTopStartAngle
        this.rightTopSweepAngle = rightTopSweepAngle
    }

    fun leftTop(leftTopEnable: Boolean, leftTopStrokeWidth: Float, leftTopOvalWidth: Float, leftTopOvalHeight: Float, leftTopStartAngle: Float = this.leftTopStartAngle, leftTopSweepAngle: Float = this.leftTopSweepAngle) {
        this.leftTopEnable = leftTopEnable
        this.leftTopStrokeWidth = leftTopStrokeWidth
        this.leftTopOvalWidth = leftTopOvalWidth
        this.leftTopOvalHeight = leftTopOvalHeight
        this.leftTopStartAngle = leftTopStartAngle
        this.leftTopSweepAngle = leftTopSweepAngle
    }

    fun rightBottom(rightBottomEnable: Boolean, rightBottomStrokeWidth: Float, rightBottomOvalWidth: Float, rightBottomOvalHeight: Float, rightBottomStartAngle: Float = this.rightBottomStartAngle, rightBottomSweepAngle: Float = this.rightBottomSweepAngle) {
        this.rightBottomEnable = rightBottomEnable
        this.rightBottomStrokeWidth = rightBottomStrokeWidth
        this.rightBottomOvalWidth = rightBottomOvalWidth
        this.rightBottomOvalHeight = rightBottomOvalHeight
        this.rightBottomStartAngle = rightBottomStartAngle
        this.rightBottomSweepAngle = rightBottomSweepAngle
    }

    fun leftBottom(leftBottomEnable: Boolean, leftBottomStrokeWidth: Float, leftBottomOvalWidth: Float, leftBottomOvalHeight: Float, leftBottomStartAngle: Float = this.leftBottomStartAngle, leftBottomSweepAngle: Float = this.leftBottomSweepAngle) {
        this.leftBottomEnable = leftBottomEnable
        this.leftBottomStrokeWidth = leftBottomStrokeWidth
        this.leftBottomOvalWidth = leftBottomOvalWidth
        this.leftBottomOvalHeight = leftBottomOvalHeight
        this.leftBottomStartAngle = leftBottomStartAngle
        this.leftBottomSweepAngle = leftBottomSweepAngle
    }

    /**
     * Takes effect on the next draw, because this setter does not invalidate.
     */
    fun setColor(color: Int) {
        this.color = color
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paddingLeft = this.paddingLeft
        val paddingRight = this.paddingRight
        val paddingTop = this.paddingTop
        val paddingBottom = this.paddingBottom
        // Fill style and zero width must be set again here, because the arc helpers leave the
        // paint in STROKE mode from the last frame.
        mPaddingPaint.color = color
        mPaddingPaint.style = Paint.Style.FILL
        mPaddingPaint.strokeWidth = 0f
        // 用颜色填充四周的内边距
        val mRect1 = Rect(0, 0, width, paddingTop)
        // The four bands overlap at the corners. For a 100×50 view with 10 px padding, the top
        // band is (0,0,100,10) and the left band is (0,0,10,50), so the corner square is painted
        // twice in the same colour.
        canvas.drawRect(mRect1, mPaddingPaint)
        val mRect2 = Rect(0, 0, paddingLeft, height)
        canvas.drawRect(mRect2, mPaddingPaint)
        // The right band starts at width minus paddingRight. For 100 px width and 10 px padding it
        // covers x 90..100 at full height.
        val mRect3 = Rect(width - paddingRight, 0, width, height)
        canvas.drawRect(mRect3, mPaddingPaint)
        val mRect4 = Rect(0, height - paddingBottom, width, height)
        canvas.drawRect(mRect4, mPaddingPaint)

        // The arcs come after the fill so they are painted on top of it.
        drawRightTopArc(canvas)
        drawLeftTopArc(canvas)
        drawRightBottomArc(canvas)
        drawLeftBottomArc(canvas)
    }

    // 绘制右上角的弧
    private fun drawRightTopArc(canvas: Canvas?) {
        if (!rightTopEnable) {
            return
        }
        mPaddingPaint.style = Paint.Style.STROKE
        mPaddingPaint.strokeWidth = rightTopStrokeWidth
        // The oval's box is anchored to the top-right corner. With width 300 and a 45×55 px oval
        // it spans x 255..300 and y 0..55. The stroke is centred on the oval outline, so half its
        // width lies outside the box.
        val mRectF = RectF(width - rightTopOvalWidth, 0f, width.toFloat(), rightTopOvalHeight)
        val startAngle = this.rightTopStartAngle
        val sweepAngle = this.rightTopSweepAngle   // 扫过的角度
        // With useCenter false only the curved stroke is drawn, with no wedge lines to the oval's
        // centre.
        canvas?.drawArc(mRectF, startAngle, sweepAngle, false, mPaddingPaint)
    }

    // 绘制左上角的弧
    private fun drawLeftTopArc(canvas: Canvas?) {
        if (!leftTopEnable) {
            return
        }
        mPaddingPaint.style = Paint.Style.STROKE
        mPaddingPaint.strokeWidth = leftTopStrokeWidth
        // The box is anchored at the origin, so it spans x 0..ovalWidth and y 0..ovalHeight.
        val mRectF = RectF(0f, 0f, this.leftTopOvalWidth, leftTopOvalHeight)
        val startAngle = this.leftTopStartAngle
        val sweepAngle = this.leftTopSweepAngle
        canvas?.drawArc(mRectF, startAngle, sweepAngle, false, mPaddingPaint)
    }

    // 绘制右下角的弧
    private fun drawRightBottomArc(canvas: Canvas?) {
        if (!rightBottomEnable) {
            return
        }
        mPaddingPaint.style = Paint.Style.STROKE
        mPaddingPaint.strokeWidth = rightBottomStrokeWidth
        // For a 300×200 view with a 45×45 px oval, the box spans x 255..300 and y 155..200.
        val mRectF = RectF(width - this.rightBottomOvalWidth, height - rightBottomOvalHeight, width.toFloat(), height.toFloat())
        val startAngle = this.rightBottomStartAngle
        val sweepAngle = this.rightBottomSweepAngle
        canvas?.drawArc(mRectF, startAngle, sweepAngle, false, mPaddingPaint)
    }

    // 绘制左下角的弧
    private fun drawLeftBottomArc(canvas: Canvas?) {
        if (!leftBottomEnable) {
            return
        }
        mPaddingPaint.style = Paint.Style.STROKE
        mPaddingPaint.strokeWidth = leftBottomStrokeWidth
        // The box hugs the left edge and the bottom. For height 200 and a 45 px oval it spans y
        // 155..200.
        val mRectF = RectF(0f, height - leftBottomOvalHeight, leftBottomOvalWidth, height.toFloat())
        val startAngle = this.leftBottomStartAngle
        val sweepAngle = this.leftBottomSweepAngle
        canvas?.drawArc(mRectF, startAngle, sweepAngle, false, mPaddingPaint)
    }

}
