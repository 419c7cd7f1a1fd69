package com.lorrovia.live.keep

import android.accounts.AccountManager
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.waitFor
import unnamed.AppLockScheduler
import unnamed.SyncAccountHelper
import testing.AppRunner

// J44: from the app's start (AtomSyncInitializer), the sync account, the sync adapter service and the self-rescheduling app-lock job.
@RunWith(AppRunner::class)
class KeepAliveTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scheduler = app.getSystemService(JobScheduler::class.java)!!

    @Test
    fun startupRegistersSyncAccountAndSchedulesJob() {
        val account = AccountManager.get(app).getAccountsByType(SyncAccountHelper.ACCOUNT_TYPE).single()
        assertEquals(1, ContentResolver.getIsSyncable(account, SyncAccountHelper.AUTHORITY))
        assertTrue(ContentResolver.getSyncAutomatically(account, SyncAccountHelper.AUTHORITY))
        assertFalse(ContentResolver.getPeriodicSyncs(account, SyncAccountHelper.AUTHORITY).isEmpty())

        val job = scheduler.getPendingJob(AppLockScheduler.JOB_ID)
        assertNotNull(job)
        assertEquals(AppLockJobService::class.java.name, job!!.service.className)

        // The sync framework binds the service and gets the adapter's binder.
        val service = Robolectric.buildService(AccountSyncService::class.java).create().get()
        assertNotNull(service.onBind(Intent("android.content.SyncAdapter")))
    }

    @Test
    fun jobReschedulesItself() {
        val service = Robolectric.buildService(AppLockJobService::class.java).create().get()
        val params = JobParameters(null, null, AppLockScheduler.JOB_ID, PersistableBundle(), Bundle(), null, 0,
            false, false, false, null, null, null)

        // Finished at once; the next run (the app's start scheduled the first) is scheduled in the background.
        scheduler.cancel(AppLockScheduler.JOB_ID)
        assertFalse(service.onStartJob(params))
        waitFor { scheduler.getPendingJob(AppLockScheduler.JOB_ID) }
        assertNotNull(scheduler.getPendingJob(AppLockScheduler.JOB_ID))
        // Stopped by the system: asks to be rescheduled.
        assertTrue(service.onStopJob(params))
    }
}
