/*
 * An accessibility service that gathers visible, text-bearing nodes from the active window and
 * hands them to a screen-translation overlay. Commands arrive as intents and run on a coroutine
 * scope. One path collects nodes and posts them on EventBus as message what 10. Another resets
 * state, collects nodes, initializes the overlay and starts translation. Accessibility events drop
 * the cached root and post what 30 with the package name when the window id changes, while
 * connection state and package changes are broadcast locally and mirrored in ServiceStatus; the
 * companion object configures GlobalTranslateApi and starts the service.
 */
package com.lorrovia.dictionary.service

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Message
import android.text.TextUtils
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.VideoView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorrovia.overlay.GlobalTranslateApi
import com.lorrovia.overlay.ICallback
import io.reactivex.rxjava3.disposables.Disposable
import org.greenrobot.eventbus.EventBus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AccessibilityChecker
import unnamed.Analytics
import unnamed.FloatingWindowUtils
import unnamed.Logger3
import unnamed.OverlayHelper
import unnamed.PackageUtils
import unnamed.PreferenceHolder
import unnamed.ServiceStatus
import unnamed.TranslateHelper
import unnamed.TranslateStats
import unnamed.incrementSetupCount

class AccessService : AccessibilityService() {

    private val scope by lazy { MainScope() }
    private val localBroadcast by lazy { LocalBroadcastManager.getInstance(applicationContext) }
    private var nodeSubscription: Disposable? = null
    private val bounds = Rect()
    /**
     * Cached root. collectNodes sets it, resetState recycles and clears it, and each accessibility
     * event clears it so the next resolveActiveRoot reads the current window.
     */
    private var rootNode: AccessibilityNodeInfo? = null
    private var windowChanged = false
    private var currentPackage: CharSequence? = null
    private val nodeSet by lazy { hashSetOf<AccessibilityNodeInfo>() }
    private var lastWindowId: Int? = null

    /**
     * Action of the most recent start intent; null when the intent or its action is null.
     */
    var lastAction: String? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        localBroadcast.sendBroadcast(
            Intent("com.lorrovia.overlay.service#BROADCAST_ACTION_CONNECTED")
        )
        isConnected = true
        ServiceStatus.setSetupCount(incrementSetupCount())
        ServiceStatus.liveData.postValue(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastAction = intent?.action
        // All command handling runs off the main thread; an unknown or null action launches a
        // coroutine that does nothing.
        scope.launch(Dispatchers.IO) {
            when (intent?.action) {
                "com.lorrovia.overlay.core.AccessService#ACTION_DOWN" -> fetchNodes()
                "com.lorrovia.overlay.core.AccessService#ACTION_NODES_START" -> refreshNodes()
                "com.lorrovia.overlay.core.AccessService#ACTION_NODES_STOP" -> resetState()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Collects on the Default dispatcher. Any throwable is printed and the partly filled set is
     * still posted, so subscribers may receive an empty or partial set. The message is what 10
     * with the set as obj, posted on the main thread.
     */
    private suspend fun fetchNodes() {
        val collector: LinkedHashSet<AccessibilityNodeInfo> = LinkedHashSet()
        withContext(Dispatchers.Default) {
            try {
                val rootNode = resolveActiveRoot()
                collectNodes(rootNode, collector)
            } catch (error: Throwable) {
                error.printStackTrace()
            }
        }
        withContext(Dispatchers.Main) {
            val message = Message.obtain(null, 10, collector)
            EventBus.getDefault().post(message)
        }
    }

    /**
     * Resets first so the previous root is recycled and any node subscription disposed. With no
     * root, it returns without initializing the overlay or starting translation. startTranslation
     * is a TranslateHelper extension called with this service as receiver.
     */
    private suspend fun refreshNodes() {
        resetState()
        withContext(Dispatchers.IO) {
            val accessNode = resolveActiveRoot() ?: return@withContext
            val collector: LinkedHashSet<AccessibilityNodeInfo> = linkedSetOf()
            try {
                collectNodes(accessNode, collector)
            } catch (error: Throwable) {
                error.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                OverlayHelper.init(application)
            }
            with(TranslateHelper) { this@AccessService.startTranslation(collector) }
        }
    }

    /**
     * Prefers the cached root over rootInActiveWindow. lastPackageName lives in the companion and
     * backs foregroundPackage. Example: last package com.b and a root from com.a broadcast one
     * change and store com.a; later calls with com.a broadcast nothing.
     */
    private fun resolveActiveRoot(): AccessibilityNodeInfo? {
        var accessNode: AccessibilityNodeInfo? = rootNode
        if (accessNode == null) {
            accessNode = rootInActiveWindow
        }
        accessNode?.packageName?.let {
            if (it != lastPackageName) {
                localBroadcast.sendBroadcast(
                    Intent("com.lorrovia.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED").putExtra(
                        "extra_package_name",
                        it
                    )
                )
                lastPackageName = it
            }
        }
        return accessNode
    }

    /**
     * Undoes what collectNodes cached; safe to call when nothing is cached because every step
     * tolerates null or empty state.
     */
    private fun resetState() {
        if (nodeSubscription != null && nodeSubscription?.isDisposed == false) {
            nodeSubscription?.dispose()
        }
        rootNode?.recycle()
        rootNode = null
        nodeSet.clear()
        currentPackage = null
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Read now: the system recycles the event once this callback returns.
        val packageName = event?.packageName
        val windowId = event?.windowId
        // Does nothing until GlobalTranslateApi has been initialized.
        scope.launch(Dispatchers.IO) {
            if (!GlobalTranslateApi.isInit()) {
                return@launch
            }
            // lastWindowId starts null, so a null event yields equal ids and posts nothing; an
            // empty package name also suppresses the post.
            if (windowId != lastWindowId && !TextUtils.isEmpty(packageName)) {
                val message = Message.obtain(null, 30, packageName)
                EventBus.getDefault().post(message)
            }
            // Updated even when nothing was posted, so the next event from the same window is not
            // reported.
            lastWindowId = windowId
            windowChanged = true
            rootNode = null
        }
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcast.sendBroadcast(
            Intent("com.lorrovia.overlay.service#BROADCAST_ACTION_RE_BIND")
        )
        isConnected = true
        ServiceStatus.liveData.postValue(true)
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        isConnected = false
        localBroadcast.sendBroadcast(Intent("com.lorrovia.overlay.service#BROADCAST_ACTION_UN_BIND"))
        ServiceStatus.liveData.postValue(false)
        return true
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        super.onDestroy()
        isConnected = false
        localBroadcast.sendBroadcast(Intent("com.lorrovia.overlay.service#BROADCAST_ACTION_DESTROY"))
        ServiceStatus.liveData.postValue(false)
    }

    override fun onGesture(gestureId: Int): Boolean {
        return super.onGesture(gestureId)
    }

    /**
     * Records the root and its package as the cached state before walking. A null root leaves the
     * collector unchanged. The walk starts from a copy obtained from the root.
     */
    private fun collectNodes(
        root: AccessibilityNodeInfo?,
        collector: LinkedHashSet<AccessibilityNodeInfo>
    ): LinkedHashSet<AccessibilityNodeInfo> {
        this.rootNode = root
        this.currentPackage = root?.packageName
        if (null == root) {
            return collector
        }
        val accessNode = AccessibilityNodeInfo.obtain(root)
        collectChildNodes(accessNode, collector)
        return collector
    }

    /**
     * Depth-first, preorder walk. A node's children are visited whether or not the node itself was
     * added, so the LinkedHashSet keeps parents ahead of their descendants.
     */
    private fun collectChildNodes(
        accessNode: AccessibilityNodeInfo,
        collector: LinkedHashSet<AccessibilityNodeInfo>
    ) {
        val count = accessNode.childCount
        val text = accessNode.text?.toString()?.trim()
        val packageName = accessNode.packageName
        // Content descriptions of this app's own nodes are ignored, so such nodes count only
        // through their text.
        val contentDescription = if (!isOwnPackage(packageName)) {
            accessNode.contentDescription?.trim()
        } else null
        val clsName = accessNode.className
        val visibleToUser = accessNode.isVisibleToUser
        val contentInvalid = accessNode.isContentInvalid
        val viewIdResourceName = accessNode.viewIdResourceName
        val isIgnoredPackage = PackageUtils.isIgnoredPackage(this, packageName?.toString())
        val isBlankText = PackageUtils.isBlankText(text)

        // Nodes of these classes are skipped even when they carry text.
        val ignoreText =
            clsName == ImageView::class.java.name || clsName == ImageButton::class.java.name ||
                    clsName == WebView::class.java.name || clsName == SeekBar::class.java.name ||
                    clsName == ProgressBar::class.java.name
        // Skips nodes that are invisible, nodes of an ignored package with blank text, and the
        // classes above. Example: an ImageView labelled "Hi" is not added, but its children are
        // still walked.
        if (!(isIgnoredPackage && isBlankText) && visibleToUser && !(ignoreText && clsName != VideoView::class.java.name)) {
            // A plain ViewGroup qualifies by text or by a valid content description. Other classes
            // qualify by text, or by a valid description only when drawingOrder is above 0.
            if (clsName == ViewGroup::class.java.name) {
                if ((!TextUtils.isEmpty(contentDescription) && !contentInvalid) || !TextUtils.isEmpty(
                        text
                    )
                ) {
                    collector.add(accessNode)
                }
            } else {
                if (!TextUtils.isEmpty(text)) {
                    collector.add(accessNode)
                } else if (!TextUtils.isEmpty(contentDescription) && !contentInvalid && accessNode.drawingOrder > 0) {
                    collector.add(accessNode)
                }
            }
        }

        // check child
        for (i in 0 until count) {
            // getChild can return null; such children are skipped.
            val child = accessNode.getChild(i)
            child?.let {
                collectChildNodes(child, collector)
            }
        }
    }

    /**
     * Null returns false without a lookup. The first non-null call fills ownPackageName in the
     * companion, and later calls reuse it.
     */
    private fun isOwnPackage(packageName: CharSequence?): Boolean {
        if (packageName == null) {
            return false
        }
        if (ownPackageName != null) {
            return packageName == ownPackageName
        }
        ownPackageName = PackageUtils.ownPackageName(applicationContext)
        return ownPackageName == packageName
    }

    companion object {
        /**
         * Set true by startMultiNodes when accessibility is not enabled. Callback code 100
         * consumes it once to open the floating window.
         */
        private var pendingLaunch: Boolean? = null

        var ownPackageName: String? = null
            private set

        /**
         * Order: init, callback, OCR settings, then the language tags, which are applied only on
         * the first run recorded in preferences. Callback code 101 carries a URI string forwarded
         * by sendClickToPage; a null message is ignored.
         */
        fun initTranslate(
            application: Application,
            googleOcrEnable: Boolean,
            googleOcrKey: String?,
            debug: Boolean,
            dashboardLeft: String,
            dashboardRight: String,
            screenshotTimeOutMinute: Int
        ) {
            Logger3.debug(
                "AccessService", "init full translate, googleOcrEnable:$googleOcrEnable," +
                        "debug:$debug, screenshotTimeOutMinute:$screenshotTimeOutMinute"
            )
            GlobalTranslateApi.init(application, null)
            GlobalTranslateApi.setCallback(object : ICallback {
                override fun callback(code: Int, message: String?) {
                    Logger3.info("AccessService", "code:$code, message:$message")
                    if (code == 100 && pendingLaunch == true) {
                        pendingLaunch = null
                        FloatingWindowUtils.sendFloatingOpenBroadcast(application)
                    } else if (code == 101) {
                        message ?: return
                        sendClickToPage(application, message)
                    }
                }
            })
            GlobalTranslateApi.setGoogleOcrEnable(googleOcrEnable)
            GlobalTranslateApi.setGoogleOcrKey(googleOcrKey)
            GlobalTranslateApi.setGoogleOcrDebug(debug)
            GlobalTranslateApi.setTimeDownMinute(screenshotTimeOutMinute)
            runOnce(application) {
                Logger3.debug("AccessService", "setLanguageTag, $dashboardLeft:$dashboardRight")
                GlobalTranslateApi.setLanguageTag(dashboardLeft, dashboardRight)
            }
        }

        /**
         * Runs [action] only once; the flag is kept in the preferences.
         */
        private fun runOnce(context: Context, action: () -> Unit) {
            PreferenceHolder.init(context)
            // The flag key is the decimal string of a fixed number.
            val key = 1089497082.toString()
            // Throws when preferences are unavailable, so the action never runs in that case.
            val executed: Boolean =
                PreferenceHolder.preferences?.getBoolean(key, false)
                    ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Boolean")
            Logger3.debug("GL", "key:$key,inited:$executed")
            if (executed) {
                return
            }
            // The action runs before the flag is stored, so if it throws the flag stays false and
            // the next call retries.
            action()
            PreferenceHolder.preferences?.let {
                val editor = it.edit()
                editor?.putBoolean(key, true)
                editor?.apply()
            }
        }


        /**
         * True after onServiceConnected or onRebind, false after onUnbind or onDestroy.
         */
        var isConnected = false
            private set

        // Package of the app in the foreground, as last seen by the service.
        val foregroundPackage: String?
            get() = lastPackageName?.toString()

        private var lastPackageName: CharSequence? = null

        /**
         * Sends ACTION_DOWN, which makes the service collect nodes and post them as what 10.
         */
        fun startAccessService(context: Context) {
            val intent = Intent().apply {
                component =
                    ComponentName(context.packageName, AccessService::class.java.name)
                action = "com.lorrovia.overlay.core.AccessService#ACTION_DOWN"
            }
            context.startService(intent)
        }

        /**
         * Type 2 when accessibility is enabled. Otherwise it uses type 1, logs an analytics event
         * with the source language defaulting to "en", and marks a pending floating-window launch.
         * The use count is incremented in both cases.
         */
        fun startMultiNodes(context: Context) {
            val type = if (AccessibilityChecker.isEnabled(context)) {
                2
            } else {
                Analytics.logEvent(
                    context, "OCR_translate", mapOf(
                        "moduleType" to "module_overlay_multi_text",
                        "source_language" to (GlobalTranslateApi.sourceLanguage ?: "en")
                    )
                )
                pendingLaunch = true
                1
            }
            Logger3.info("AccessService", "startServiceForStartMultiNodes, type:${type}")
            GlobalTranslateApi.startGlobalTranslate(context, type)
            TranslateStats.incrementUseTimesAsync(context)
        }

        /**
         * Maps the query parameters into extras; missing ones become null extras. Example: a query
         * text=hola&from=es&translate=hello&to=en gives source_text "hola", source_language "es",
         * target_text "hello" and target_language "en".
         */
        private fun sendClickToPage(context: Context, uriStr: String) {
            val uri = Uri.parse(uriStr)
            val intent = Intent("ACTION_CLICK_TO_PAGE").apply {
                putExtra("source_text", uri.getQueryParameter("text"))
                putExtra("source_language", uri.getQueryParameter("from"))
                putExtra("target_text", uri.getQueryParameter("translate"))
                putExtra("target_language", uri.getQueryParameter("to"))
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

    }

}
