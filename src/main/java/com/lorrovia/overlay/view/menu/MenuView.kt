/*
 * Full-screen overlay window that holds a floating menu and re-fits itself whenever the
 * configuration changes. Attaching registers a broadcast receiver and detaching unregisters it, so
 * the two lifecycle callbacks must stay paired. On a configuration-change broadcast, updateParams
 * resizes the window to the screen, pushes the new params to WindowManager, then places
 * floating_menu centred horizontally and a third of the way down. A Back key release is routed to
 * setOnBackClickListener.
 */
package com.lorrovia.overlay.view.menu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.view.KeyEvent
import com.lorrovia.overlay.R
import unnamed.MenuUtils

class MenuView : FrameLayout {

    /**
     * Its return value becomes dispatchKeyEvent's result, so true consumes Back, and false reports
     * it unhandled without ever reaching super.
     */
    var setOnBackClickListener: (() -> Boolean)? = null

    /**
     * 监听屏幕旋转通知
     */
    private val mConfigChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        // Only a configuration change triggers a relayout; any other action received falls through
        // the when untouched.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_CONFIGURATION_CHANGED -> {
                    updateParams()
                }
            }
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * 注册屏幕变化监听广播
     */
    private fun registerConfigChangeReceiver() {
        val filter = IntentFilter()
        // 屏幕旋转
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        // 关闭系统对话框
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // Registered on the view's context, so unregistration must use the same context and the
        // same receiver instance.
        context.registerReceiver(mConfigChangeReceiver, filter)
    }

    /**
     * 取消注册屏幕变化监听广播
     */
    private fun unregisterConfigChangeReceiver() {
        context.unregisterReceiver(mConfigChangeReceiver)
    }

    /**
     * 设置横竖屏切换位置
     *
     * dp276 : 悬浮窗图标占位宽高
     *
     * /2、/3 : 水平居中，垂直方向位于三分之一处
     *
     */
    private fun updateParams() {
        // The !! makes a layout without floating_menu throw here instead of silently skipping
        // positioning.
        val floatingMenu = findViewById<View>(R.id.floating_menu)!!// 获取当前悬浮窗
        // Returns early when the view is not hosted directly by WindowManager, for example before
        // it has been added.
        val currentPosition = this.layoutParams as? WindowManager.LayoutParams ?: return

        // 获取布局实时方向
        val screenWidth = MenuUtils.screenWidth(context)
        val screenHeight = MenuUtils.screenHeight(context)
        val isLandscape = MenuUtils.isLandscape(context)

        currentPosition.width = screenWidth
        currentPosition.height = screenHeight

        // API 30 及以上横屏时交换宽高
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape) {
            currentPosition.width = screenHeight
            currentPosition.height = screenWidth
        }

        // If the view is not attached, the failure is only printed, and positioning below still
        // runs with the already mutated params.
        try {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(
                this,
                currentPosition
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val dimension = resources.getDimension(R.dimen.dp276).toInt()
        // Example: a 1080 by 2340 window with dp276 resolving to 828 px gives startX = (1080 -
        // 828) / 2 = 126 and startY = (2340 - 828) / 3 = 504.
        val startX = (currentPosition.width - dimension) / 2f
        val startY = (currentPosition.height - dimension) / 3f
        floatingMenu.x = startX
        floatingMenu.y = startY
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Back goes to the listener; with no listener it reaches super.
        if (event?.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            return setOnBackClickListener?.invoke() ?: super.dispatchKeyEvent(event)
        }
        // Back ACTION_DOWN and every other key take the default dispatch path.
        return super.dispatchKeyEvent(event)
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with unregistration in onDetachedFromWindow; unregistering a receiver that was
        // never registered throws.
        registerConfigChangeReceiver()
    }

    public override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Only logs; the relayout comes from the broadcast receiver, not from this callback.
        println("MenuView#onConfigurationChanged")
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterConfigChangeReceiver()
    }
}
