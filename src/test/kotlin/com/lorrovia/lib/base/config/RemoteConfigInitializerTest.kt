package com.lorrovia.lib.base.config

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import testing.waitUntil
import unnamed.ConfigManager
import unnamed.PrefsStore
import testing.AppRunner

// J42: remote config from the app's defaults; with no network the fetch fails and no broadcast goes out.
@RunWith(AppRunner::class)
class RemoteConfigInitializerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun defaultsServeKeysAndFailedFetchSendsNoBroadcast() {
        var fetched = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                fetched = true
            }
        }, IntentFilter("INTENT_REMOTE_FETCH_SUCCESS"))

        // The app's start ran RemoteConfigInitializer on the manifest's Firebase app.
        val config = FirebaseRemoteConfig.getInstance()

        // Wait for the defaults, then for the fetch to end (it fails here).
        waitUntil(60_000) {
            PrefsStore.getLong("screen_shot_time_out_minute") == 5L &&
                config.info.lastFetchStatus != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5L, PrefsStore.getLong("screen_shot_time_out_minute"))
        assertFalse(PrefsStore.getBoolean("google_ocr_disable"))
        assertEquals(FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE, config.info.lastFetchStatus)
        assertFalse(fetched)

        waitUntil { ConfigManager.getConfig().isLoaded }
    }
}
