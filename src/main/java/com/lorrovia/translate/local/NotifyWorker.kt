/*
 * Posts a recurring reminder notification through WorkManager. schedule picks one random title and
 * content pair, stores it as input data and enqueues a unique 24-hour periodic request. On each
 * run, doWork reads that pair, builds a deep-link view intent and shows it through
 * NotificationHelper. Outside daytime hours the run asks for a retry, so the linear backoff
 * re-runs it later.
 */
package com.lorrovia.translate.local

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.Keep
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lorrovia.dictionary.translate.R
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import unnamed.FloatSwitchTracker
import unnamed.NotificationHelper

@Keep
class NotifyWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * Built once per worker instance from the worker's context.
     */
    private val notificationManager = NotificationHelper(context)

    override fun doWork(): Result {

        // The hour comes from the device's default time zone.
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Only notify between 08:00 and 21:59, otherwise try again later
        if (currentHour in 8 until 22) {
            // A missing key yields an empty string rather than null.
            val title = inputData.getString(NOTIFICATION_TITLE)?: ""
            val content = inputData.getString(NOTIFICAtiON_CONTENT)?: ""

            // Restricting the intent to this app's package keeps other apps from resolving the
            // deep link. The extra flags the launch as coming from a notification.
            val pendingIntent = Intent().setData(Uri.parse("endi://com.lorrovia.dictionary/chat?function=dictionary"))
                .putExtra(FROM_NOTIFICATION, true)
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(applicationContext.packageName)
            notificationManager.showNotification(title, content,pendingIntent)
            FloatSwitchTracker.trackEvent(applicationContext,"Course_send_review_notification")
            return Result.success()
        }

        // With linear 30-minute backoff, each retry waits 30 minutes longer than the last. For
        // example, a run at 23:00 retries at 23:30, then at 00:30, and so on until the hour falls
        // in range.
        return Result.retry()

    }

    companion object {
        const val TAG = "NotifyWorker"

        const val NOTIFY_PERMISSION_START = "notify_permission_start"
        const val NOTIFY_PERMISSION_END = "notify_permission_end"

        const val NOTIFICATION_TITLE = "notification_title"
        const val NOTIFICAtiON_CONTENT = "notification_content"

        const val FROM_NOTIFICATION = "from_notification"

        /**
         * Calling this again while the work exists changes nothing, because of KEEP.
         */
        fun schedule(context: Context) {
            val notificationTitle = intArrayOf(
                R.string.notification_title_01, R.string.notification_title_02, R.string.notification_title_03
            )
            val notificationContent = intArrayOf(
                R.string.notification_content_01, R.string.notification_content_02, R.string.notification_content_03
            )
            // 随机取一个item
            val count = notificationTitle.size
            // One index serves both arrays, so each title stays paired with its content. With
            // three entries the index is 0, 1 or 2, and both arrays must keep the same length.
            val index = Random.nextInt(count)

            // Because the 24-hour initial delay stacks on the period, the first notification comes
            // about a day after the first schedule.
            val work = PeriodicWorkRequest.Builder(NotifyWorker::class.java, 24, TimeUnit.HOURS)
                .setInputData(
                    Data.Builder()
                        .putString(NOTIFICATION_TITLE, context.getString(notificationTitle.get(index)))
                        .putString(NOTIFICAtiON_CONTENT, context.getString(notificationContent.get(index)))
                        .build()
                )
                .setInitialDelay(24, TimeUnit.HOURS)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES
                )
                .build()
            // The text is resolved once at scheduling time. Under the unique name with KEEP, later
            // calls never replace it.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    TAG, ExistingPeriodicWorkPolicy.KEEP, work
                )
        }
    }
}
