package unnamed

import android.app.Activity
import android.content.Context
import androidx.window.layout.SidecarCompat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The sidecar component may be null. All listener calls still work, but then only an empty layout
 * is ever reported.
 */
class SidecarWindowBackend(
    var mWindowComponent: WindowComponent?,
) : WindowBackend {
    val mCallbackWrappers = CopyOnWriteArrayList<ActivityCallbackWrapper>()

    init {
        mWindowComponent?.registerLayoutListener(SidecarLayoutListener())
    }

    override fun addListener(
        activity: Activity, executor: Executor,
        callback: WindowLayoutConsumer,
    ) {
        instanceLock.withLock {
            val sidecarWindowManager: WindowComponent = mWindowComponent
                ?: run {
                    // Without a sidecar component no layout info is available, so an empty layout is reported.
                    callback.accept(WindowLayoutInfo(CollectionUtils.emptyList()))
                    return
                }

            // This must be read before the new wrapper is added. Otherwise the activity would
            // always appear to have listeners and notifyActivityAdded would never run.
            val hadListeners: Boolean = hasListenerForActivity(activity)
            val callbackWrapper: ActivityCallbackWrapper = ActivityCallbackWrapper(
                activity,
                executor, callback
            )
            mCallbackWrappers.add(callbackWrapper)
            if (hadListeners) {
                // If we have already reported layout info for the activity then post the last updated
                // value to the new callback.
                val wrapper: ActivityCallbackWrapper? =
                    mCallbackWrappers.firstOrNull { activity == it.activity }
                val lastInfo = wrapper?.lastLayoutInfo
                if (lastInfo != null) {
                    callbackWrapper.postLayoutInfo(lastInfo)
                }
            } else {
                sidecarWindowManager.notifyActivityAdded(activity)
            }
        }
    }

    override fun removeListener(callback: WindowLayoutConsumer) {
        instanceLock.withLock {
            if (mWindowComponent == null) {
                return
            }
            val removedWrappers: MutableList<ActivityCallbackWrapper> = ArrayList()
            for (wrapper in mCallbackWrappers) {
                // Matching is by identity, so one callback registered for several activities is
                // removed from all of them.
                if (wrapper.callback === callback) {
                    removedWrappers.add(wrapper)
                }
            }
            mCallbackWrappers.removeAll(removedWrappers)
            // This runs after removeAll, so each activity check sees the list without the removed
            // wrappers.
            for (wrapper in removedWrappers) {
                removeActivityIfUnused(wrapper.activity)
            }
        }
    }

    /**
     * Check if there are any callbacks listening to the given activity. If not, notify the
     * extension that it can stop sending updates for the given activity.
     */
    fun removeActivityIfUnused(activity: Activity) {
        if (hasListenerForActivity(activity)) {
            // Another callback is still listening
            return
        }

        mWindowComponent?.notifyActivityRemoved(activity)
    }

    fun hasListenerForActivity(activity: Activity): Boolean {
        return mCallbackWrappers.any { it.activity == activity }
    }

    inner class SidecarLayoutListener : WindowComponent.WindowLayoutListener {
        override fun onWindowLayoutChanged(
            activity: Activity,
            newLayout: WindowLayoutInfo
        ) {
            // CopyOnWriteArrayList iterates a snapshot, so listeners added or removed during
            // delivery do not disturb this loop.
            for (w in mCallbackWrappers) {
                if (w.activity != activity) {
                    continue
                }
                w.postLayoutInfo(newLayout)
            }
        }
    }

    class ActivityCallbackWrapper(
        val activity: Activity,
        private val executor: Executor,
        val callback: WindowLayoutConsumer,
    ) {
        var lastLayoutInfo: WindowLayoutInfo? = null
            private set

        fun postLayoutInfo(newLayoutInfo: WindowLayoutInfo) {
            // This is recorded before the executor runs, so a listener added meanwhile can replay
            // it.
            lastLayoutInfo = newLayoutInfo
            executor.execute { callback.accept(newLayoutInfo) }
        }
    }

    companion object {
        private val instanceLock = ReentrantLock()

        @Volatile
        private var INSTANCE: SidecarWindowBackend? = null

        fun getOrCreateInstance(context: Context): SidecarWindowBackend {
            // Double-checked creation. INSTANCE is volatile, so a thread that skips the lock still
            // sees a fully built backend.
            if (INSTANCE == null) {
                instanceLock.withLock {
                    if (INSTANCE == null) {
                        val sidecar = createSidecarComponent(context)
                        INSTANCE = SidecarWindowBackend(sidecar)
                    }
                }
            }
            return INSTANCE!!
        }

        fun createSidecarComponent(context: Context): WindowComponent? {
            var sidecar: WindowComponent? = null
            try {
                if (isSidecarVersionSupported(SidecarCompat.f.c())) {
                    val component = SidecarCompat(context)
                    if (component.l()) sidecar = component
                }
            } catch (e: Throwable) {
                // Any failure leaves the sidecar component unset.
            }
            return sidecar
        }

        /**
         * Checks the on-device Sidecar version against the current version.
         *
         * @param version of Sidecar present on-device from [SidecarCompat].
         * @return `true` if the device version is present and not older than the current one. `false` otherwise.
         */
        fun isSidecarVersionSupported(version: Version?): Boolean {
            if (version == null) {
                return false
            }
            // Device versions equal to or newer than the current one are accepted.
            return version >= Version.getCurrent()
        }
    }
}
