/*
 * Runs at app startup through androidx Startup. It registers the sync account with
 * SyncAccountHelper and then has AppLockScheduler schedule, in that order.
 */
package com.lorrovia.live.keep

import android.content.Context

import androidx.annotation.Keep

import androidx.startup.Initializer

import unnamed.AppLockScheduler
import unnamed.SyncAccountHelper

@Keep
class AtomSyncInitializer : Initializer<Unit> {

    fun createSync(context: Context) {
        SyncAccountHelper.register(context)
        AppLockScheduler.schedule(context)
    }

    /**
     * The startup framework calls this, and the Unit result carries nothing.
     */
    override fun create(context: Context) {
        createSync(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // No dependencies on other libraries.
        return mutableListOf()
    }
}
