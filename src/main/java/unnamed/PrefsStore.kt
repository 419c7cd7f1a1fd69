package unnamed

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Values of the remote config (defaults until a fetch has been activated, see
 * RemoteConfigInitializer).
 */
object PrefsStore {
    fun getBoolean(key: String): Boolean = FirebaseRemoteConfig.getInstance().getBoolean(key)

    fun getLong(key: String): Long = FirebaseRemoteConfig.getInstance().getLong(key)
}

/** This key's value in the remote config. */
fun String.getConfigLong(): Long = PrefsStore.getLong(this)
