package unnamed

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.lorrovia.live.keep.AppLockJobService
import java.util.concurrent.TimeUnit

/**
 * Schedules the one-shot AppLockJobService job; the job schedules the next one when it runs.
 */
object AppLockScheduler {

    // Same as AppLockJobService.jobType.
    const val JOB_ID = 2

    // Delay before the job runs again.
    private val INTERVAL_MS = TimeUnit.MINUTES.toMillis(15)

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, AppLockJobService::class.java))
            .setMinimumLatency(INTERVAL_MS)
            .setOverrideDeadline(INTERVAL_MS * 2)
            .build()
        scheduler.schedule(job)
    }
}
