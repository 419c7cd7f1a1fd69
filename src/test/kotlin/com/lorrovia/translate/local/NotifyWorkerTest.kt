/*
 * Checks the reminder worker twice: once inside the hours it posts in and once outside them. Each
 * test fixes the local hour by moving the JVM's default time zone, which tearDown restores so
 * later tests see the real zone. The worker is created by class name through WorkManager's default
 * factory with hand-built parameters and run synchronously through doWork, so its Result and any
 * notification can be checked right after the call. The first test also confirms that the app's
 * start left the unique work enqueued under NotifyWorker.TAG.
 */
package com.lorrovia.translate.local

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import unnamed.NotificationHelper
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import testing.AppRunner
import testing.waitFor

// J41: the daily reminder worker, scheduled by the app's start.
@RunWith(AppRunner::class)
class NotifyWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Captured when the test class is constructed, before any test moves the zone.
     */
    private val defaultZone = TimeZone.getDefault()

    @After
    fun tearDown() = TimeZone.setDefault(defaultZone)

    // Moves the default time zone so that the local clock reads the given hour now.
    private fun setLocalHour(hour: Int) {
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // floorMod keeps the offset in 0..23: with UTC at 20:00 and hour 12, floorMod(12 - 20, 24)
        // is 16, and GMT+16:00 reads 20 + 16 = 36, that is 12 o'clock.
        val offset = Math.floorMod(hour - utcHour, 24)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", offset)))
    }

    // The worker as WorkManager makes it: through the default WorkerFactory.
    private fun runWorker(): ListenableWorker.Result {
        // One thread serves both as the background executor and inside the task executor.
        val executor = Executors.newSingleThreadExecutor()
        // The input data carries the title and content the notification shows; progress and
        // foreground updates throw, so any such call from the worker would fail the test.
        val params = WorkerParameters(
            UUID.randomUUID(),
            Data.Builder()
                .putString(NotifyWorker.NOTIFICATION_TITLE, "Word of the day")
                .putString(NotifyWorker.NOTIFICAtiON_CONTENT, "Learn a new word")
                .build(),
            emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _: Context, _: UUID, _: Data -> throw UnsupportedOperationException() },
            ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() }
        )
        // Cast to Worker so that doWork runs on the calling thread and returns its Result
        // directly.
        val worker = WorkerFactory.getDefaultWorkerFactory()
            .createWorkerWithDefaultFallback(app, NotifyWorker::class.java.name, params) as Worker
        return worker.doWork()
    }

    @Test
    fun inHoursPostsReminderWithChatDeepLink() {
        // This test schedules nothing itself, so the enqueued work must come from the app's start.
        val work = waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotifyWorker.TAG).get().firstOrNull() }
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // Granted so that posting does not depend on the notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Noon counts as inside the reminder hours.
        setLocalHour(12)

        assertEquals(ListenableWorker.Result.success(), runWorker())

        val manager = app.getSystemService(NotificationManager::class.java)
        // Looked up by NotificationHelper's fixed ID, the one under which the notification is
        // expected.
        val notification = shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID)
        assertEquals("Word of the day", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // savedIntent is the Intent the PendingIntent was made from.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("endi://com.lorrovia.dictionary/chat?function=dictionary", intent.dataString)
        assertTrue(intent.getBooleanExtra(NotifyWorker.FROM_NOTIFICATION, false))
        assertEquals(app.packageName, intent.`package`)
    }

    @Test
    fun outOfHoursRetriesWithoutNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Three in the morning lies outside the hours, so the worker asks for a retry and posts
        // nothing.
        setLocalHour(3)

        assertEquals(ListenableWorker.Result.retry(), runWorker())

        val manager = app.getSystemService(NotificationManager::class.java)
        assertNull(shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID))
    }
}
