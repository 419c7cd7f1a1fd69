package com.lorrovia.live.keep

import android.content.Context

import androidx.annotation.Keep

import unnamed.AppLockScheduler
import unnamed.StartupInitializer
import unnamed.SyncAccountHelper

@Keep
class AtomSyncInitializer : StartupInitializer<Unit> {

    /**
     * Runs on every startup, registering the sync account before scheduling the app-lock job.
     */
    fun createSync(context: Context) {
        SyncAccountHelper.register(context)
        AppLockScheduler.schedule(context)
    }

    override fun create(context: Context) {
        createSync(context)
    }

    override fun dependencies(): List<Class<out StartupInitializer<*>>> {
        // No dependencies on other libraries.
        return mutableListOf()
    }
}
