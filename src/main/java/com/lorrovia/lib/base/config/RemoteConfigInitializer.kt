package com.lorrovia.lib.base.config

import android.content.Context
import android.content.Intent

import androidx.annotation.Keep

import java.util.ArrayList

import unnamed.BroadcastRegistry
import unnamed.FirebaseRoot
import unnamed.Logger3
import unnamed.RemoteConfigClient
import unnamed.RemoteConfigFactory
import unnamed.StartupInitializer
import unnamed.XmlResources

@Keep
class RemoteConfigInitializer : StartupInitializer<RemoteConfigClient> {

    /**
     * Receivers match on the action string "INTENT_REMOTE_FETCH_SUCCESS", so renaming it breaks
     * them.
     */
    private fun fetchSuccess(context: Context) {
        BroadcastRegistry.getInstance(context).sendBroadcast(Intent("INTENT_REMOTE_FETCH_SUCCESS"))
    }

    override fun create(context: Context): RemoteConfigClient {
        Logger3.log("RemoteConfigInitializer", "create:")
        return RemoteConfigFactory.remoteConfig(FirebaseRoot.instance).apply {
            // Fetches within 3600 seconds (one hour) of the last successful fetch are served from
            // cache rather than the network.
            this.setConfigSettingsAsync(
                RemoteConfigFactory.remoteConfigSettings {
                    setMinimumFetchIntervalInSeconds(3600L)
                }
            )

            // Defaults are set before the fetch so keys resolve to the XML values until fetched
            // values are activated.
            this.setDefaultsAsync(XmlResources.remote_config_defaults)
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

    /**
     * No dependencies, so this initializer has no ordering constraint against other initializers.
     */
    override fun dependencies(): MutableList<Class<out StartupInitializer<*>>> {
        return ArrayList()
    }
}
