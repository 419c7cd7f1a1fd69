package com.lorrovia.live.keep

import android.accounts.Account
import android.app.Service
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.IBinder

/**
 * Define a Service that returns an IBinder for the
 * sync adapter class, allowing the sync adapter framework to call
 * onPerformSync().
 */
class AccountSyncService : Service() {
    /*
     * Instantiate the sync adapter object.
     */
    lateinit var mThreadSyncAdapter: SyncAdapter

    /**
     * The system always calls onCreate before onBind, so the lateinit adapter is set before onBind
     * reads it.
     */
    override fun onCreate() {
        super.onCreate()
        /*
         * Create the sync adapter.
         * Set the sync adapter as syncable
         * Disallow parallel syncs
         */
        mThreadSyncAdapter = SyncAdapter(applicationContext, true)
    }

    override fun onBind(intent: Intent?): IBinder? {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        return mThreadSyncAdapter.syncAdapterBinder
    }

    class SyncAdapter(context: Context, autoInitialize: Boolean) : AbstractThreadedSyncAdapter(context, autoInitialize) {

        /**
         * Does no data transfer, so each sync run ends immediately with an empty SyncResult.
         */
        override fun onPerformSync(account: Account, extras: Bundle, authority: String, provider: ContentProviderClient,
            syncResult: SyncResult) {
        }
    }

}
