/*
 * Builds the app's Firebase Remote Config instance at startup under the androidx Startup
 * Initializer contract. It sets a fetch interval, loads in-app defaults from an XML resource and
 * starts fetchAndActivate, then returns the instance at once without waiting for the fetch. When
 * the fetch succeeds and its values were activated, a local broadcast tells in-process listeners
 * that fresh values are ready.
 */
package com.lorrovia.lib.base.config

import android.content.Context
import android.content.Intent

import androidx.annotation.Keep

import java.util.ArrayList

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.Initializer
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.lorrovia.dictionary.translate.R
import unnamed.Logger3

@Keep
class RemoteConfigInitializer : Initializer<FirebaseRemoteConfig> {

    private fun fetchSuccess(context: Context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("INTENT_REMOTE_FETCH_SUCCESS"))
    }

    override fun create(context: Context): FirebaseRemoteConfig {
        Logger3.log("RemoteConfigInitializer", "create:")
        return Firebase.remoteConfig.apply {
            this.setConfigSettingsAsync(
                remoteConfigSettings {
                    // 3600 seconds means a fetch within an hour of the last successful one is
                    // served from the cache rather than the network.
                    setMinimumFetchIntervalInSeconds(3600L)
                }
            )

            this.setDefaultsAsync(R.xml.remote_config_defaults)
            val fetchTask = fetchAndActivate().addOnFailureListener {

            }
            // Broadcast only when fetched values were activated
            fetchTask.addOnSuccessListener { x ->
                if (x) {
                    fetchSuccess(context)
                }
            }

        }
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        // An empty list means this initializer waits on no other initializer.
        return ArrayList()
    }
}
