/*
 * Shows a full-screen overlay menu through the WindowManager, animates it in and out, and turns
 * taps on its items into deep-link activity starts or local broadcasts. show inflates the view
 * once and caches it in menuView, adds it to the window, scales and fades it in, then broadcasts
 * ACTION_MENU_SHOW. hide plays the reverse animation, and removeView then detaches the view and
 * clears the cache, so the next show inflates a fresh one. Back presses, outside touches and
 * clicks on the root call FloatingStates.log(110), and item clicks are dispatched by view id in
 * onMenuItemClick.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.overlay.view.menu.MenuView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Locale

class FloatingMenu(private val context: Context) {

    /**
     * Built on first use; every in-app broadcast the menu sends goes through this one instance.
     */
    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    /**
     * Main-looper handler used only to post the delayed log after a trans-all tap.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Main-dispatcher scope that runs the foreground check for the trans-all item.
     */
    private val scope by lazy { MainScope() }

    /**
     * Cached root view: null before the first show and again after removeView, and reused by show
     * while it is set.
     */
    private var menuView: ViewGroup? = null

    /**
     * Width and height read the same dp276 dimension, in pixels, and are used for placement and
     * for the panel pivot.
     */
    private val width by lazy { context.resources.getDimension(R.dimen.dp276) }

    private val height by lazy { context.resources.getDimension(R.dimen.dp276) }

    private fun createMenuView(context: Context): ViewGroup {
        // The Theme_Material wrapper gives the inflated layout Material attributes whatever the
        // caller's theme is.
        val inflater = LayoutInflater.from(
            ContextThemeWrapper(
                context,
                android.R.style.Theme_Material
            )
        )
        // A null parent attaches no layout params from a parent, so addToWindow's window params
        // size the root.
        val view: ViewGroup = inflater.inflate(R.layout.layout_floating_menu, null) as ViewGroup
        // Every lookup uses !!, so a layout without one of these ids throws when the view is
        // built.
        val linearLayoutMenuScan = view.findViewById<View>(R.id.tv_scan_search)!!
        val linearLayoutMenuDic = view.findViewById<View>(R.id.tv_home_menu)!!
        val linearLayoutMenuText = view.findViewById<View>(R.id.tv_text_search)!!
        val linearLayoutMenuSpeech = view.findViewById<View>(R.id.tv_speech)!!
        val tvTransAll = view.findViewById<View>(R.id.tv_trans_all)!!
        val tvDict = view.findViewById<View>(R.id.ib_dict)!!
        val tvCaption = view.findViewById<View>(R.id.tv_caption)!!
        val tvPhoto = view.findViewById<View>(R.id.tv_photo)!!
        // All eight items share one handler, and onMenuItemClick tells them apart by v.id.
        linearLayoutMenuScan.setOnClickListener { v: View ->
            onMenuItemClick(v)
        }
        linearLayoutMenuDic.setOnClickListener { v: View ->
            onMenuItemClick(v)
        }
        linearLayoutMenuText.setOnClickListener { v: View ->
            onMenuItemClick(v)
        }
        linearLayoutMenuSpeech.setOnClickListener { v: View ->
            onMenuItemClick(v)
        }
        tvTransAll.setOnClickListener { v: View ->
            onMenuItemClick(v)
        }
        tvDict.setOnClickListener { v: View ->
            onMenuItemClick(v)
        }
        tvCaption.setOnClickListener { v: View ->
            onMenuItemClick(v)
        }
        tvPhoto.setOnClickListener { v: View ->
            onMenuItemClick(v)
        }
        view.setOnTouchListener { v: View, event: MotionEvent ->
            onTouch(v, event)
        }
        // Only a MenuView root gets the back handler, which logs and returns true to mark the
        // press as consumed.
        if (view is MenuView) {
            view.setOnBackClickListener = {
                FloatingStates.log(110)
                true
            }
        }
        return view
    }

    private fun onTouch(v: View, event: MotionEvent): Boolean {
        // An outside touch is logged but not consumed.
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            FloatingStates.log(110)
        }
        // ACTION_UP is turned into a click on the root, which runs the click listener set in show,
        // and it is consumed here.
        if (event.action == MotionEvent.ACTION_UP) {
            v.performClick()
            return true
        }
        // Other events return false and stay unconsumed, so the view's own touch handling still
        // runs for them.
        return false
    }

    fun show(context: Context) {
        // Reuses the cached view or inflates one and caches it before any window work.
        val menuView = this.menuView ?: createMenuView(context).also { this.menuView = it }
        // An attached view counts as already shown. A show during the hide animation also returns
        // here, because the view stays attached until that animation ends.
        if (menuView.isAttachedToWindow) return
        addToWindow(menuView)
        // A null parent means the add failed inside addToWindow, so there is no animation and no
        // show broadcast.
        if (menuView.parent == null) return
        menuView.setOnClickListener { v: View? ->
            FloatingStates.log(110)
        }
        animateIn(menuView)
        // Sent only after the view is attached and its entry animation has started.
        MenuUtils.sendAction(localBroadcastManager, "ACTION_MENU_SHOW")
    }

    fun hide() {
        val view = this.menuView ?: return
        // The view is removed when the animation ends, not here.
        animateOut(view)
    }

    private fun addToWindow(view: View) {
        val params = FloatingWindowUtils.createPlainOverlayLayoutParams()
        // The window fills the screen at the origin, and animateIn places the inner panel within
        // it.
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.x = 0
        params.y = 0
        val windowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Any add or update failure is printed and swallowed. show then finds no parent and stops.
        try {
            // Coming from show the view is never attached yet; the update branch covers any other
            // caller.
            if (!view.isAttachedToWindow) {
                windowManager.addView(view, params)
            } else {
                windowManager.updateViewLayout(view, params)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun animateIn(view: View) {
        // Only this inner panel is positioned, while the scale and fade animators act on the whole
        // root.
        val menuView = view.findViewById<View>(R.id.floating_menu)!!
        val isRotated = MenuUtils.isRotated(view.context)
        val screenWidth = MenuUtils.getScreenWidth(view.context)
        val screenHeight = MenuUtils.getScreenHeight(view.context)
        // Centred horizontally and a third of the way down: with a 1080 by 2400 screen and an 828
        // px width, startX is (1080-828)/2 = 126 and startY is (2400-828)/3 = 524.
        var startX = (screenWidth - width) / 2
        var startY = (screenHeight - height) / 3
        // On API 30 and later, when MenuUtils reports a rotation, the screen height takes the
        // width's place in the formula and the width takes the height's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (isRotated) {
                startX = ((screenHeight - width) / 2)
                startY = (screenWidth - height) / 3
            }
        }
        // The x position is absolute, so it is the same under either layout direction.
        menuView.x = if (isRtl()) {
            startX.toFloat()
        } else {
            startX.toFloat()
        }
        menuView.y = startY.toFloat()
        menuView.pivotX = width / 2
        menuView.pivotY = height / 2
        // The root grows from 30% scale and 30% alpha to full over 200 ms.
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.3f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.3f, 1f)
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1f)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY, alpha)
        animatorSet.duration = 200
        animatorSet.start()
    }

    private fun isRtl(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) ==
                View.LAYOUT_DIRECTION_RTL
    }

    private fun animateOut(view: View) {
        // The reverse shrinks the root to 30% and fades it to fully transparent, so it is
        // invisible before it is removed.
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.3f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.3f)
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY, alpha)
        animatorSet.duration = 200
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // Animator.cancel also ends in onAnimationEnd, so a cancelled hide still removes the
            // view.
            override fun onAnimationEnd(animation: Animator) {
                removeView()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animatorSet.start()
    }

    private fun removeView() {
        // If the view is not attached, it returns early and keeps the cached reference.
        val view = this.menuView ?: return
        if (!view.isAttachedToWindow) return
        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            // removeViewImmediate detaches the view at once, before this method returns.
            wm.removeViewImmediate(view)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The cache is cleared even if the removal threw, so the next show builds a new view.
        menuView = null
    }

    private fun onMenuItemClick(v: View) {
        // Ids without a branch do nothing.
        when (v.id) {
            R.id.tv_scan_search -> {
                FloatingStates.log(110)
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                // Activity, and REORDER_TO_FRONT brings an existing instance forward.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("endi://com.lorrovia.dictionary/chat?function=scan")
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
                )
            }

            R.id.tv_home_menu -> {
                FloatingStates.log(110)
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("endi://com.lorrovia.dictionary/chat?function=dictionary")
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
                )
            }

            // This item starts the same function=dictionary link as tv_home_menu.
            R.id.tv_text_search -> {
                FloatingStates.log(110)
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("endi://com.lorrovia.dictionary/chat?function=dictionary")
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
                )
            }

            R.id.tv_speech -> {
                FloatingStates.log(110)
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("endi://com.lorrovia.dictionary/chat?function=speech")
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    })
            }

            // Once MenuUtils reports the time limit, only the time-limit broadcast is sent instead
            // of the trans-all action.
            R.id.tv_trans_all -> if (MenuUtils.isTimeLimitReached(context)) {
                FloatingStates.log(110)
                localBroadcastManager.sendBroadcast(Intent("action_broadcast_time_limit"))
            } else {
                FloatingStates.log(110)
                MenuUtils.sendAction(localBroadcastManager, "ACTION_MENU_CLICK_TRANS_ALL")
                // If the app is in the foreground, FloatingStates.log(160) is posted to run 500 ms
                // later.
                scope.launch {
                    if (FloatingWindowUtils.isAppInForeground(context)) {
                        mainHandler.postDelayed({
                            FloatingStates.log(160)
                        }, 500)
                    }
                }
            }

            // These two items send their action before logging, while the others log first.
            R.id.ib_dict -> {
                MenuUtils.sendAction(localBroadcastManager, "ACTION_MENU_CLICK_DICT")
                FloatingStates.log(110)
            }

            R.id.tv_photo -> {
                MenuUtils.sendAction(localBroadcastManager, "ACTION_MENU_CLICK_PHOTO")
                FloatingStates.log(110)
            }

            R.id.tv_caption -> {
                FloatingStates.log(110)
                context.startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("endi://com.lorrovia.dictionary/video")
                ).apply {
                    // setPackage limits resolution to this app's own package, and no reorder flag
                    // is added here.
                    setPackage(context.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        }
    }

    companion object {
        private const val DEFAULT_MARGIN = 8
    }
}
