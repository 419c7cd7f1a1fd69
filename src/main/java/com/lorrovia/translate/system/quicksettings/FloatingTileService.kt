/*
 * Adds a Quick Settings tile that records an analytics event at each step of its life cycle.
 * Tapping the tile opens this app's launch screen and collapses the notification shade.
 */
package com.lorrovia.translate.system.quicksettings

import android.content.Intent
import android.service.quicksettings.TileService
import unnamed.Analytics
import unnamed.DispatcherProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class FloatingTileService : TileService() {
    override fun onCreate() {
        super.onCreate()
        Analytics.logEvent(this, "TILE_create_service")
    }

    override fun onStartListening() {
        super.onStartListening()
    }

    override fun onStopListening() {
        super.onStopListening()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        Analytics.logEvent(this, "TILE_added")
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        Analytics.logEvent(this, "TILE_removed")
    }

    override fun onDestroy() {
        super.onDestroy()
        Analytics.logEvent(this, "TILE_destroy")
    }


    override fun onClick() {
        super.onClick()
        Analytics.logEvent(this, "TILE_click")

        // 打开应用启动页
        MainScope().launch(DispatcherProvider.main()) {
            // The launch intent is null when the package has no launcher activity; the safe call
            // then skips adding the flag. NEW_TASK is needed because the activity is started from
            // a service, not from an activity.
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityAndCollapse(intent)
        }
    }


}
