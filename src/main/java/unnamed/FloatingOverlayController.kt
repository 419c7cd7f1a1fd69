/*
 * Keeps one floating bubble over other apps through the window manager, and changes its icon,
 * transparency, position and visibility as numeric state messages reach onNext on the main thread.
 * init must run first: it stores the application that every lazy view, the window manager and the
 * menu are built from, passes this object to registerEventBus and registers two broadcast
 * receivers. ActionReceiver turns broadcasts into FloatingStates.send calls with codes such as 110
 * or 170, which onNext also handles. The handlers attach the container through startSubscription
 * when it is detached and remove it through hide, and they share layoutParams, whose x and y
 * choose the idle icon side and the card position.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Message
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorrovia.overlay.view.FloatingContainer

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object FloatingOverlayController {
    /**
     * Every lazy view here reads mApplication, so touching one before init throws, because a
     * lateinit property is read before assignment.
     */
    private val floatingBinding: FloatingBinding by lazy { inflateBinding(mApplication) }
    private val container: FloatingContainer by lazy { floatingBinding.root }
    private val stateIcon: ImageView by lazy { floatingBinding.stateIcon }
    private val loadingIcon: ImageView by lazy { floatingBinding.loadingIcon }
    private val windowManager: WindowManager by lazy {
        mApplication.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    /**
     * One instance is reused for every addView and updateViewLayout call, and updateLayout and
     * showStaticLight change its x and y in place. Because the window is not focusable, key input
     * stays with the app underneath.
     */
    private val layoutParams: WindowManager.LayoutParams by lazy {
        WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
    }
    private val stateBinding: FloatingMenu by lazy { FloatingMenu(mApplication) }
    private val helper: OverlayHelper by lazy { OverlayHelper(mApplication) }
    /**
     * getPackageNamesSet hands out this same set, so a later setPackageNames call, which clears it
     * and refills it, shows through any reference a caller kept.
     */
    private val packageNames: MutableSet<String> by lazy { HashSet<String>() }
    private val scope: CoroutineScope by lazy { MainScope() }

    lateinit var mApplication: Application

    fun init(application: Application) {
        // A second call returns here, so the receivers and the event bus subscription are
        // registered at most once.
        if (::mApplication.isInitialized) return
        Logger3.debug("SkyFM", "init: ${::mApplication.isInitialized}")
        mApplication = application
        registerEventBus(this)
        FloatingStates.start()
        IntentAppChangeReceiver.register(application)
        registerActionReceiver(application)
        registerDialogReceiver(application)
    }

    fun setPackageNames(packageNames: Collection<String>) {
        this.packageNames.clear()
        this.packageNames.addAll(packageNames)
    }

    fun getPackageNamesSet(): Set<String> = packageNames

    // The floating menu, opened by a tap on the bubble and closed when a menu action leaves it
    fun showMenu() = stateBinding.show(mApplication)

    fun hideMenu() = stateBinding.hide()

    // Adds the floating container to the window once the layout params are ready
    @Synchronized
    fun startSubscription() {
        // Only reading the lazy layoutParams runs on the io thread. addView and the grow animation
        // run on the main thread, and any error there, such as from addView, is only printed.
        // Callers check isContainerAttached first.
        Observable.fromCallable { layoutParams }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ params ->
            windowManager.addView(container, params)
            showWithAnimation()
        }, { error ->
            error.printStackTrace()
        })
    }

    /**
     * newConfig is not read. Only the idle icon is recomputed, because a new screen width can move
     * layoutParams.x into the other half.
     */
    fun onConfigChanged(newConfig: Configuration?) {
        val state = FloatingStates.currentState()
        if (state == FloatingStates.State.Static.Idle) {
            updateIdleIcon()
        }
    }

    /**
     * While attached and accessibility is off, this hides the bubble but still returns true for
     * this call. When it is detached, accessibility is not checked.
     */
    fun isContainerAttached(): Boolean {
        val attached = container.parent != null
        if (attached) {
            val context = container.context
            if (context != null && !AccessibilityChecker.isEnabled(context)) {
                hide()
            }
        }
        return attached
    }

    /**
     * Does nothing while detached, so the new position is not stored either. Exceptions from
     * updateViewLayout are printed and swallowed.
     */
    fun updateLayout(x: Int, y: Int, width: Int, height: Int) {
        if (container.isAttachedToWindow) {
            layoutParams.width = width
            layoutParams.height = height
            layoutParams.x = x
            layoutParams.y = y
            try {
                windowManager.updateViewLayout(container, layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Synchronized
    fun hide() {
        // In the Idle state the view is removed at once; in any other state it first shrinks away.
        if (FloatingStates.lastState() == FloatingStates.State.Static.Idle) {
            if (container.isAttachedToWindow) {
                windowManager.removeView(container)
            }
        } else {
            hideWithAnimation()
        }
    }

    /**
     * Scales from the current values to 0 over 200 ms. The end listener checks attachment again
     * because the view may already have been removed. The scale is left at 0, and
     * showWithAnimation sets it back from 0 to 1 on the next attach.
     */
    fun hideWithAnimation() {
        if (container.isAttachedToWindow) {
            val scaleX = ObjectAnimator.ofFloat(container, "scaleX", container.scaleX, 0f)
            val scaleY = ObjectAnimator.ofFloat(container, "scaleY", container.scaleY, 0f)
            val hideListener = object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (container.isAttachedToWindow) {
                        windowManager.removeView(container)
                    }
                }
            }
            AnimatorSet().apply {
                duration = 200
                playTogether(scaleX, scaleY)
                addListener(hideListener)
                start()
            }
        }
    }

    private fun showWithAnimation() {
        val scaleX = ObjectAnimator.ofFloat(container, "scaleX", 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(container, "scaleY", 0f, 1f)
        AnimatorSet().apply {
            duration = 200
            playTogether(scaleX, scaleY)
            start()
        }
    }

    /**
     * Returns at once when the app is in the foreground. Otherwise, after 200 ms it shows the
     * loading view and ignores taps for 2 s, then restores both, about 2.2 s in all.
     */
    private suspend fun waitLoading() {
        if (FloatingWindowUtils.isAppInForeground(mApplication)) return
        delay(200)
        floatingBinding.loading.visibility = View.VISIBLE
        floatingBinding.root.isClickable = false
        delay(2_000)
        floatingBinding.loading.visibility = View.GONE
        floatingBinding.root.isClickable = true
    }

    private fun inflateBinding(context: Context): FloatingBinding {
        // The Material theme wrapper lets the inflated views resolve that theme's attributes even
        // though the application context is used.
        val themeWrapper = ContextThemeWrapper(context, R.style.Theme_MaterialComponents)
        return FloatingBinding.inflate(LayoutInflater.from(themeWrapper))
    }

    /**
     * Local broadcasts reach only this process. The receiver is created once per init and is not
     * unregistered here.
     */
    private fun registerActionReceiver(context: Context) {
        IntentFilter().apply {
            addAction("com.talpa.overlay.BROADCAST_ACTION_FLOATING_OPEN")
            addAction("com.talpa.overlay.BROADCAST_ACTION_FLOATING_CLOSE")
            addAction("com.talpa.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD")
            addAction("com.talpa.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI")
            addAction("com.talpa.overlay.BROADCAST_ACTION_FLOATING_VISIBILITY")
            addAction("action_broadcast_copy_state_click")
        }.also { filter ->
            LocalBroadcastManager.getInstance(context).registerReceiver(ActionReceiver(), filter)
        }
    }

    /**
     * Registered on the context given to init, so it follows that context's lifetime.
     */
    private fun registerDialogReceiver(context: Context) {
        val receiver = SystemDialogReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        }
        context.registerReceiver(receiver, filter)
    }

    fun saveInitialPosition(x: Int, y: Int) {
        // Positions are not saved while the monkey test tool drives the UI. Each coordinate is
        // written in its own edit, and nothing is written when no preferences are returned.
        if (ActivityManager.isUserAMonkey()) return
        PreferenceHolder.sharedPreferences()?.edit()?.putInt("floating_init_x", x)?.apply()
        PreferenceHolder.sharedPreferences()?.edit()?.putInt("floating_init_y", y)?.apply()
    }

    private fun updateIdleIcon() {
        val hw = MenuUtils.getScreenWidth(mApplication)
        MenuUtils.getScreenHeight(mApplication)
        // Example: with a screen width of 1080 the split is 540, so x = 600 picks the right icon
        // and x = 540 picks the left one. Background resource 0 clears any background.
        val iconId = if (layoutParams.x > hw / 2) {
            R.drawable.float_state_idle_right
        } else {
            R.drawable.float_state_idle_left
        }
        stateIcon.setImageResource(iconId)
        stateIcon.setBackgroundResource(0)
    }

    private fun showCopyState() {
        // Half transparent. 3 s later it sends 100, which onNext maps to onIdleState, whatever the
        // state is by then.
        stateIcon.alpha = 0.5f
        if (!isContainerAttached()) {
            startSubscription()
        }
        stateIcon.postDelayed({
            FloatingStates.send(100)
        }, 3000)
    }

    private fun showClipboardState() {
        // After 5 s it moves on with 110 only if the state is still Clipboard, so a newer state is
        // not overwritten.
        stateIcon.setImageResource(R.drawable.float_state_static_clipboard)
        stateIcon.postDelayed({
            if (FloatingStates.currentState() == FloatingStates.State.Clipboard) {
                FloatingStates.send(110)
            }
        }, 5000)
    }

    /**
     * Also hides the loading view and makes the bubble clickable again, undoing what waitLoading
     * set.
     */
    private fun setVisible(isVisible: Boolean) {
        container.visibility = if (isVisible) View.VISIBLE else View.GONE
        floatingBinding.loading.visibility = View.GONE
        floatingBinding.root.isClickable = true
    }

    /**
     * Returns false before init without touching the lazy views, which would throw. The attachment
     * check runs only after awaitEnabled returns true.
     */
    suspend fun checkReady(context: Context): Boolean {
        if (!::mApplication.isInitialized) return false
        return AccessibilityChecker.awaitEnabled(context) && container.isAttachedToWindow
    }

    // region OnNextHandlers

    private fun showOpaque() {
        stateIcon.alpha = 1f
    }

    /**
     * Runs on the main scope. It shows the result icon first, then exitMultiMode restores opacity
     * and broadcasts the exit.
     */
    private fun launchTranslateCopy() {
        scope.launch(Dispatchers.Main) {
            showSuccessIcon()
            exitMultiMode()
        }
    }

    private fun launchTranslate() {
        scope.launch(Dispatchers.Main) {
            exitMultiMode()
        }
    }

    /**
     * Saves the visible flag as false along with hiding, unlike a plain hide call.
     */
    private fun hideFloating() {
        hide()
        FloatingWindowUtils.saveFloatingVisible(mApplication, false)
    }

    /**
     * Example chain: 110 comes here, 3 s later 120 goes to showCopyState, and 3 s after that 100
     * goes to onIdleState, giving light, half transparent, then idle.
     */
    private fun showStaticLight() {
        stateIcon.setImageResource(R.drawable.float_state_static_light)
        stateIcon.scaleType = ImageView.ScaleType.CENTER
        val clipBounds = FloatingWindowUtils.loadFloatingPosition()
        // Written directly because updateLayout skips a detached container, so the following
        // addView picks up the saved position.
        layoutParams.x = clipBounds.x
        layoutParams.y = clipBounds.y
        updateLayout(clipBounds.x, clipBounds.y, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        if (!isContainerAttached()) {
            startSubscription()
            setVisible(true)
        }
        stateIcon.postDelayed({ FloatingStates.send(120) }, 3000)
        FloatingWindowUtils.saveFloatingVisible(mApplication, true)
    }

    private fun showSuccessIcon() {
        loadingIcon.visibility = View.GONE
        stateIcon.visibility = View.VISIBLE
        ScreenMetrics.refresh(mApplication)
    }

    /**
     * The dp30 dimension is read in pixels and passed negated for both axes. The state icon is
     * hidden while the loading icon shows the detecting image.
     */
    private fun showDetecting() {
        loadingIcon.visibility = View.VISIBLE
        loadingIcon.setImageResource(R.drawable.float_state_working_detecting)
        stateIcon.visibility = View.INVISIBLE
        val offset = mApplication.resources.getDimension(R.dimen.dp30).toInt()
        container.detectViewOffset(-offset, -offset)
        if (!isContainerAttached()) {
            startSubscription()
        }
    }

    private fun showFindLocation() {
        stateIcon.setImageResource(R.drawable.float_state_working_find_location)
    }

    /**
     * Alpha 0.3 holds until showOpaque (121) or exitMultiMode (161, 150, 151) sets it back to 1.
     */
    private fun showHighlight() {
        stateIcon.setImageResource(R.drawable.float_state_highlight)
        stateIcon.alpha = 0.3f
        helper.startHighlight()
    }

    /**
     * This action is not in registerActionReceiver's filter, so ActionReceiver does not receive
     * it.
     */
    private fun exitMultiMode() {
        stateIcon.alpha = 1f
        LocalBroadcastManager.getInstance(mApplication)
            .sendBroadcast(Intent("com.talpa.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
    }

    // endregion OnNextHandlers

    // region Listeners

    // Dispatches the state messages posted through the event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onNext(message: Message) {
        // Codes not listed are ignored. Code 10 alone carries data: obj must hold the
        // accessibility nodes handed to the helper.
        when (message.what) {
            10 -> @Suppress("UNCHECKED_CAST") helper.setNodes(message.obj as Collection<AccessibilityNodeInfo>)
            100 -> onIdleState()
            101 -> onStateNoop()
            110 -> showStaticLight()
            111 -> onStateNoop2()
            120 -> showCopyState()
            121 -> showOpaque()
            130 -> showDetecting()
            131 -> {
                showSuccessIcon()
                // The bubble was dropped: the card shows over the text under its centre.
                helper.showCardAt(layoutParams.x + container.width / 2, layoutParams.y + container.height / 2)
            }
            140 -> showFindLocation()
            150 -> launchTranslateCopy()
            151 -> launchTranslate()
            160 -> showHighlight()
            161 -> exitMultiMode()
            170 -> hideFloating()
            180 -> showClipboardState()
        }
    }

    private fun onIdleState() {
        updateIdleIcon()
        if (!isContainerAttached()) {
            startSubscription()
        }
    }

    private fun onStateNoop() {
    }

    private fun onStateNoop2() {
    }
    // endregion Listeners

    internal class ActionReceiver : BroadcastReceiver() {
        /**
         * A null intent or action matches no branch. FINISH_MULTI reopens the bubble only while in
         * the Multi state.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.talpa.overlay.BROADCAST_ACTION_FLOATING_OPEN" -> {
                    FloatingStates.send(110)
                }
                "com.talpa.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI" -> {
                    if (FloatingStates.currentState() == FloatingStates.State.Multi) {
                        FloatingStates.send(110)
                    }
                }
                "com.talpa.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD" -> {
                    FloatingStates.send(180)
                }
                "com.talpa.overlay.BROADCAST_ACTION_FLOATING_CLOSE" -> {
                    FloatingStates.send(170)
                }
                "com.talpa.overlay.BROADCAST_ACTION_FLOATING_VISIBILITY" -> {
                    // A missing extra reads as false, which hides the container.
                    val extra = intent!!.getBooleanExtra("extra_visibility", false)
                    setVisible(extra)
                }
                "action_broadcast_copy_state_click" -> {
                    // Runs on the main scope, so the loading view changes inside waitLoading
                    // happen on the main thread.
                    scope.launch {
                        waitLoading()
                    }
                }
            }
        }
    }

    internal class SystemDialogReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Runs on every system dialog close, such as a Home press, and does nothing when
                // the context is null.
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> context?.apply { with(TranslateHelper) { cancelTranslation() } }
            }
        }
    }
}
