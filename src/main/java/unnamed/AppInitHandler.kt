/*
 * Runs app startup from its constructor: it asks the activity service, by reflection, to protect
 * this package from cleanup, sets up preferences and the floating overlay, starts Flurry, and
 * records app and network user properties. It also posts message 100 to itself with a 5000 ms
 * delay, and handleMessage turns that message into a local broadcast. The reflection helpers form
 * a chain: setProcessProtect passes method names to invokeFirstSupported, which tries each one
 * through invokeBooleanMethod.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.blankj.utilcode.util.NetworkUtils
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryConfig
import com.flurry.android.FlurryConfigListener
import com.flurry.android.FlurryPerformance
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The no-argument Handler constructor uses the looper of the constructing thread, so the delayed
 * message is handled on that thread.
 */
class AppInitHandler(val application: Application) : Handler() {
    val scope = MainScope()
    var initialized = false

    /**
     * scope and initialized are declared above this block, so they are set before initApp runs.
     * Placed below it, initialized would be reset to false afterwards.
     */
    init {
        initApp()
    }

    fun initApp() {
        val packageName = application.packageName
        setProcessProtect(application, packageName, true)
        PreferenceHolder.init(application)
        FloatingOverlayController.init(application)
        initFlurry()
        reportAppFlags()
        // handleMessage acts only on what 100, which arrives about five seconds after
        // construction.
        sendEmptyMessageDelayed(100, 5000)
        FloatingOverlayController.setPackageNames(listOf("com.google.android.youtube"))
        initialized = true
    }

    fun initFlurry() {
        // Any exception from setup is printed and swallowed, so initApp goes on to reportAppFlags.
        try {
            FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withLogEnabled(false)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this@AppInitHandler.application, "YOUR_FLURRY_API_KEY")
            FlurryConfig.getInstance().apply {
                registerListener(object : FlurryConfigListener {
                    override fun onFetchSuccess() {
                    }

                    override fun onFetchNoChange() {
                    }

                    override fun onFetchError(isRetrying: Boolean) {
                    }

                    override fun onActivateComplete(isCache: Boolean) {
                    }
                })
                // The listener is registered before the fetch starts, so callbacks from this fetch
                // reach it.
                fetchConfig()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun invokeBooleanMethod(
        context: Context,
        receiver: Any?,
        methodName: String,
        packageName: String?,
        value: Boolean
    ): Boolean {
        // Succeeds only when receiver is non-null, its class has a public method with this name
        // taking a String and a primitive boolean, and the call does not throw. The method's own
        // return value is ignored.
        return try {
            val method = receiver?.let { cls ->
                cls::class.java.getMethod(methodName, String::class.java, Boolean::class.java)
            }
            if (method == null) false else {
                method.invoke(receiver, packageName, value)
                true
            }
        } catch (ex: Exception) {
            false
        }
    }

    fun invokeFirstSupported(
        context: Context,
        names: java.util.ArrayList<String>,
        receiver: Any?,
        packageName: String,
        value: Boolean
    ): Boolean {
        // Stops at the first name whose call succeeds; an empty list returns false.
        val iterator = names.iterator()
        while (iterator.hasNext()) {
            if (invokeBooleanMethod(
                    context,
                    receiver,
                    iterator.next(),
                    packageName,
                    value
                )
            ) {
                return true
            }
        }
        return false
    }

    // Calls setCleanProtect on the activity service through reflection, if it exists.
    fun setProcessProtect(context: Context, packageName: String, value: Boolean): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE)
        return invokeFirstSupported(context, arrayListOf("setCleanProtect"), manager, packageName, value)
    }

    // Enabling is done at most once a day; disabling is always applied.
    fun maybeProtectProcess(context: Context, value: Boolean) {
        val prefs = context.getSharedPreferences("sp_protect_config", 0)
        if (!value) {
            setProcessProtect(context, context.packageName, value)
            return
        }
        val last = prefs.getLong("key_last_protect_time", 0L)
        // With no saved time, the default 0 forces a call. Otherwise 86400000 ms is 24 hours, so a
        // time saved 23 hours ago skips the call. The time is saved only after an enabling call.
        if (last <= 0L || System.currentTimeMillis() - last >= 86400000L) {
            setProcessProtect(context, context.packageName, value)
            prefs.edit().putLong("key_last_protect_time", System.currentTimeMillis()).apply()
        }
    }

    fun reportAppFlags() {
        val flags = application.applicationInfo.flags
        // Bit 1 selects the system branch and bit 128 the updated case. For example, flags 129
        // gives system_app_updated, 1 gives system_app_not_updated, and 128 alone gives
        // not_system_app.
        val value = if (flags and 1 == 1) {
            if (flags and 128 == 128) "system_app_updated" else "system_app_not_updated"
        } else {
            "not_system_app"
        }
        FlurryAgent.UserProperties.set("AppFlag", value)
        FirebaseAnalytics.getInstance(application).setUserProperty("AppFlag", value)
        // The network property is set once here, then kept current by the listener below.
        FlurryAgent.UserProperties.set("network", NetworkUtils.getNetworkType().name)
        NetworkUtils.registerNetworkStatusChangedListener(object : NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {
                FlurryAgent.UserProperties.set("network", NetworkUtils.NetworkType.NETWORK_NO.name)
            }

            override fun onConnected(networkType: NetworkUtils.NetworkType) {
                FlurryAgent.UserProperties.set("network", networkType.name)
            }
        })
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (msg.what == 100) {
            // The broadcast is sent from a coroutine on MainScope, which runs on the main thread.
            scope.launch {
                MenuUtils.sendBroadcast(
                    LocalBroadcastManager.getInstance(application),
                    "BROADCAST_ACTION_OPEN_NOTIFICATION"
                )
            }
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 8
    }
}
