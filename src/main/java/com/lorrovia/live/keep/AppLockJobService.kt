/*
 * A job service whose only work is to have AppLockScheduler schedule again, launched on an IO
 * coroutine whenever the job starts or is stopped.
 */
package com.lorrovia.live.keep

import android.app.job.JobParameters
import android.app.job.JobService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import unnamed.AppLockScheduler
import unnamed.DispatcherProvider

class AppLockJobService: JobService() {

    val jobType = 2

    override fun onStartJob(params: JobParameters): Boolean {
        CoroutineScope(DispatcherProvider.io()).launch {
            AppLockScheduler.schedule(this@AppLockJobService)
        }
        // false tells the system the job is already finished, without waiting for the launched
        // coroutine.
        return  false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        CoroutineScope(DispatcherProvider.io()).launch {
            AppLockScheduler.schedule(this@AppLockJobService)
        }
        // true asks the system to reschedule the stopped job.
        return true
    }

    companion object
}
