/*
 * Records system audio in a foreground service. The companion's startRecording and stopRecording
 * pack extras into an Intent and deliver it through startForegroundService, and onStartCommand
 * reads them back to either stop or begin capture. Starting posts a low-importance ongoing
 * notification, obtains a MediaProjection from the permission ActivityResult, and hands it with
 * the caller's Messenger to a SystemAudioRecorder. A companion-level recording flag, set on start
 * and cleared in onDestroy, lets other code ask whether capture is active without binding, since
 * onBind returns null.
 */
package com.lorrovia.overlay.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.os.Messenger
import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lorrovia.overlay.R
import unnamed.SystemAudioRecorder

class AudioRecordService : Service() {

    private var recorder: SystemAudioRecorder? = null
    private var messenger: Messenger? = null

    private fun startForegroundNotification() {
        createNotificationChannel(this)
        // The channel id must equal the one created in createNotificationChannel, which runs first
        // so the notification has a channel to post to.
        val builder = NotificationCompat.Builder(this, "com.lorrovia.endi.video")
            .setSmallIcon(R.drawable.ic_notify_icon).setContentTitle(getString(R.string.video_recording))
            .setContentText(getString(R.string.video_recording)).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
        val notification: Notification = builder.build()
        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = 441823
        notificationManager.notify(notificationId, notification)
        // Posting the notification and calling startForeground use the same id, so only one
        // notification is shown. It goes up before the projection is obtained because capture
        // needs the service in the foreground.
        startForeground(notificationId, notification)
    }

    /**
     * 创建通知栏
     */
    private fun createNotificationChannel(applicationContext: Context) {
        val name = "Video Translate"

        val builder = NotificationChannelCompat.Builder(
            "com.lorrovia.endi.video",
            NotificationManagerCompat.IMPORTANCE_LOW
        )
        builder.setName(name)
        val channel = builder.build()
        NotificationManagerCompat.from(applicationContext).createNotificationChannel(channel)
    }

    private fun startMediaProjection(mediaProjectionActivityResult: ActivityResult, handler: Messenger?) {
        val mediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Throws if the ActivityResult carries no data Intent, so callers must pass a result that
        // includes it.
        val mediaProjection = mediaProjectionManager.getMediaProjection(
            mediaProjectionActivityResult.resultCode, mediaProjectionActivityResult.data!!
        )
        recorder = SystemAudioRecorder(this, mediaProjection, handler)
        recorder?.startRecording()
    }

    override fun onDestroy() {
        recording = false
        recorder?.stopRecording()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart brings no intent, so there is nothing to start or stop.
        if (intent == null) return super.onStartCommand(intent, flags, startId)
        val isStop = intent.getBooleanExtra("stop_service", false)
        // Overwritten on every command, including stop requests, which carry no messenger and so
        // leave it null.
        messenger = intent.getParcelableExtra("messenger")
        if (isStop) {
            stopSelf()
            recorder?.stopRecording()
        } else {
            val mediaProjectionActivityResult: ActivityResult? =
                intent.getParcelableExtra("media_projection_result")
            // A start intent without a projection result does nothing and leaves recording
            // unchanged.
            if (mediaProjectionActivityResult != null) {
                recording = true
                startForegroundNotification()
                startMediaProjection(mediaProjectionActivityResult, messenger)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        private var recording = false

        fun isRecording(): Boolean {
            return recording
        }

        fun startRecording(
            context: Context,
            mediaProjectionActivityResult: ActivityResult,
            messenger: Messenger?,
        ) {
            val service = Intent(context, AudioRecordService::class.java)
            service.putExtra(
                "media_projection_result", mediaProjectionActivityResult
            )
            service.putExtra("messenger", messenger)
            // Below Android Q this sends no intent, so both recording and stopping do nothing
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.startForegroundService(service)
            }
        }

        fun stopRecording(context: Context) {
            val service = Intent(context, AudioRecordService::class.java)
            // Stopping is sent as another start command. onStartCommand sees this flag, calls
            // stopSelf and stops the recorder, and onDestroy later clears recording and stops it
            // again.
            service.putExtra("stop_service", true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                context.startForegroundService(service)
            }
        }

    }
}
