/*
 * Posts two kinds of notification. showNotification sends a one-off tappable alert on the sounding
 * CHANNEL_ID_OTHER channel under NOTIFICATION_ID. refreshNotification posts a persistent ongoing
 * control notification on the silent CHANNEL_ID channel under NOTIFICATION_ID_CTRL. The
 * constructor creates the alert channel; the silent channel comes from ensureChannel or as a side
 * effect of buildCustomNotification. The control notification is either a standard layout with
 * three action buttons (system apps) or a custom RemoteViews layout (other apps). Both encode the
 * on/off state and request the opposite state when tapped.
 */
package unnamed

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.global.isSystemApp
import com.lorrovia.translate.platformview.linkDictionaryPageIntent
import com.lorrovia.translate.platformview.linkFloatingPageFromNotifyIntent
import com.lorrovia.translate.platformview.linkFloatingPageIntent
import com.lorrovia.translate.platformview.linkMinePageFromNotifyIntent
import com.lorrovia.translate.platformview.setupOverlayTranslateActivityIntent
import com.lorrovia.translate.ui.tool.readNotificationState

class NotificationHelper(val context: Context) {

    /**
     * Lazy, but the init block reads it on API 26+, so on those versions the manager is resolved
     * during construction.
     */
    private val managerLazy = lazy { NotificationManagerCompat.from(context) }
    val notificationManager: NotificationManagerCompat
        get() = managerLazy.value

    init {
        // 初始化通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val channel = NotificationChannel(CHANNEL_ID_OTHER, CHANNEL_NAME, importance).apply {
                enableVibration(true)
                enableLights(false)
                setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT)
                setVibrationPattern(longArrayOf(50, 0, 50, 0))
                // setAllowBubbles is an API 29 method, hence the extra version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setAllowBubbles(true)
                }
                setShowBadge(true)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Id for the one-off alert. It differs from NOTIFICATION_ID_CTRL, so an alert never
         * replaces the control notification.
         */
        const val NOTIFICATION_ID = 10
        const val NOTIFICATION_ID_CTRL = 10000
        const val CHANNEL_ID = "CHANNEL_ID"
        const val CHANNEL_ID_OTHER = "CHANNEL_ID_OTHER"
        const val CHANNEL_NAME = "CHANNEL_NAME"
    }

    // 所有 PendingIntent 统一使用 FLAG_IMMUTABLE
    fun pendingIntentFlags(): Int = PendingIntent.FLAG_IMMUTABLE

    // 触发一个通知
    fun showNotification(title: String, content: String, intent: Intent) {
        val systemSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val stringTitle = title
        val stringContent = content
        // Request code 0 plus FLAG_UPDATE_CURRENT: a later call with a matching intent updates the
        // extras of the existing PendingIntent, so the newest intent's extras win.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context, 0, intent, pendingIntentFlags() or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // On API 26+ the CHANNEL_ID_OTHER channel settings decide how the alert sounds and
        // vibrates; builder sound, vibration and priority matter on older versions.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_OTHER)
            .setSmallIcon(R.drawable.ic_notify_icon)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setAutoCancel(true)
            .setGroupAlertBehavior(0)
            .setDefaults(8)
            .setVibrate(longArrayOf(50, 0, 50, 0))
            .setContentTitle(stringTitle)
            .setContentText(stringContent)
            .setContentIntent(pendingIntent)
            .setOngoing(false)
            .setSound(systemSound)             // 强制指定
            .setBadgeIconType(1)
            .setPriority(1)
            .setNumber(1)
            .build()

        // The notification is already built, but without the permission the method returns
        // silently and nothing is posted.
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        notificationManager.notify(NOTIFICATION_ID, notification)
    }


    // 创建默认通知
    fun buildNotification(isGtOn: Boolean): Notification {
        // Delegates directly, so callers get the custom RemoteViews style and its channel side
        // effect.
        return buildCustomNotification(isGtOn)
    }

    // 构建自定义通知样式
    fun buildCustomNotification(isGtOn: Boolean): Notification {
        // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping does not
        // remove it. Its body comes from buildRemoteViews.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setAutoCancel(false)
            .setGroupAlertBehavior(2)
            .setDefaults(8)
            .setVibrate(longArrayOf(0))
            .setContentTitle(context.resources.getString(R.string.text_selection_title))
            .setSubText(context.resources.getString(R.string.notification_message))
            .setOngoing(true)
            .setCustomContentView(buildRemoteViews(isGtOn))
            .setBadgeIconType(0)
            .setPriority(-2)
            .setNumber(0)
            .build()

        // Same silent configuration as ensureChannel; the two must stay in sync, because whichever
        // runs first defines the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // 空是为了关闭声音
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                enableVibration(false)
                enableLights(false)
                setSound(null, null)
                setVibrationPattern(longArrayOf(0))
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
        return notification
    }

    // 确保通知频道存在（避免重复创建）
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates the channel only when it is missing, so settings the user changed on an
            // existing channel are left alone.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                    enableVibration(false)
                    enableLights(false)
                    setSound(null, null)
                    setVibrationPattern(longArrayOf(0))
                    setShowBadge(false)
                }
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Builds the control notification for system apps. Tapping the body opens the dictionary page,
     * and three actions follow in order: mine page, floating page, and the on/off toggle.
     */
    fun buildActionNotification(isGtOn: Boolean): Notification {
        val notifyIntent = context.linkFloatingPageFromNotifyIntent()
        val notifyPendingIntent = PendingIntent.getActivity(context, 300, notifyIntent, pendingIntentFlags())

        val defaultIntent = context.linkDictionaryPageIntent()
        val defaultPendingIntent = PendingIntent.getActivity(context, 400, defaultIntent, pendingIntentFlags())

        val mineIntent = context.linkMinePageFromNotifyIntent()
        val minePendingIntent = PendingIntent.getActivity(context, 500, mineIntent, pendingIntentFlags())

        // 总控
        val controlIntent = context.linkFloatingPageIntent(!isGtOn)
        val controlPendingIntent = PendingIntent.getActivity(context, 100, controlIntent, pendingIntentFlags())

        val action2Text = context.resources.getString(R.string.notification_action_text_2)
        // The label reflects the current state: on shows the hide text, off shows the show text.
        val action3Text = if (isGtOn) {
            context.resources.getString(R.string.notification_action_text_3_hide)
        } else {
            context.resources.getString(R.string.notification_action_text_3_show)
        }
        val action1Text = context.resources.getString(R.string.notification_action_text_1)

        val notifyBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify_icon)
            .setShowWhen(false)
            .setAutoCancel(false)
            .setOngoing(true)
            .setVibrate(longArrayOf(0))
            .setVisibility(1)
            .setContentTitle(context.resources.getString(R.string.notification_content_title))
            .setContentText(context.resources.getString(R.string.notification_content_text))
            .setContentIntent(defaultPendingIntent)
            .addAction(0, action1Text, minePendingIntent)
            .addAction(0, action2Text, notifyPendingIntent)
            .addAction(0, action3Text, controlPendingIntent)

        return notifyBuilder.build()
    }

    // 构建 RemoteViews
    fun buildRemoteViews(gtIsOn: Boolean): RemoteViews {
        val collapsed = RemoteViews(
            context.packageName, R.layout.notification_remote_view_small
        )

        // 总控
        val openIntent = context.linkFloatingPageIntent(!gtIsOn)
        // Like the action variant, the switch intent asks for !gtIsOn, so tapping while on
        // requests off.
        val openPendingIntent = PendingIntent.getActivity(context, 100, openIntent, pendingIntentFlags())

        // 语言
        val settingIntent = context.linkFloatingPageFromNotifyIntent()
        val settingPendingIntent = PendingIntent.getActivity(context, 200, settingIntent, pendingIntentFlags())

        // 剪切板
        val cameraIntent = context.setupOverlayTranslateActivityIntent(
            moduleType = "module_dictionary"
        ).setPackage(context.packageName).putExtra("category", "notification")
        // Opens the overlay translate activity in dictionary mode, limited to this app's package
        // and tagged with category "notification".
        val cameraPendingIntent = PendingIntent.getActivity(context, 300, cameraIntent, pendingIntentFlags())
        // 拍照
        context.getSavedLanguage()
        context.getSavedFallbackLanguage()
        // A browsable view intent for a deep link, resolved through intent filters rather than an
        // explicit component.
        val cameraImgIntent = Intent(
            Intent.ACTION_VIEW, "endi://com.lorrovia.dictionary/chat?function=scan".toUri()
        ).addCategory(Intent.CATEGORY_BROWSABLE)
        val cameraImgPendingIntent = PendingIntent.getActivity(context, 300, cameraImgIntent, pendingIntentFlags())

        // The layout notification_remote_view_small must contain all four ids, or these click
        // bindings have nothing to attach to.
        collapsed.setOnClickPendingIntent(R.id.iv_sw, openPendingIntent)
        collapsed.setOnClickPendingIntent(R.id.iv_notification_setting, settingPendingIntent)
        collapsed.setOnClickPendingIntent(R.id.tv_dictionary, cameraPendingIntent)
        collapsed.setOnClickPendingIntent(R.id.iv_notification_camera, cameraImgPendingIntent)

        // Open icon when on, close icon when off, matching the inverse intent bound to the same
        // view.
        collapsed.setImageViewResource(
            R.id.iv_sw, if (gtIsOn) R.drawable.ic_notification_open else R.drawable.ic_notification_close
        )
        return collapsed
    }

    fun cancelNotification() {
        // Removes only the control notification; an alert posted under NOTIFICATION_ID stays.
        notificationManager.cancel(NOTIFICATION_ID_CTRL)
    }

    /**
     * Re-posts the control notification under a fixed id, replacing any earlier one. For example,
     * refresh(true) followed by refresh(false) leaves only the off-state version. It stops early
     * when the stored preference is off and, on API 33+, when notifications are disabled or
     * permission is missing. Exceptions are only printed, never rethrown.
     */
    fun refreshNotification(isGtOn: Boolean) {
        if (!context.readNotificationState()) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!notificationManager.areNotificationsEnabled()) return
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) return
                ensureChannel()
                // System apps get the action-button layout; all others get the custom RemoteViews
                // layout.
                val builder = if (context.isSystemApp()) {
                    buildActionNotification(isGtOn)
                } else {
                    buildNotification(isGtOn)
                }
                notificationManager.notify(NOTIFICATION_ID_CTRL, builder)
            } else {
                ensureChannel()
                val builder = if (context.isSystemApp()) {
                    buildActionNotification(isGtOn)
                } else {
                    buildNotification(isGtOn)
                }
                notificationManager.notify(NOTIFICATION_ID_CTRL, builder)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
