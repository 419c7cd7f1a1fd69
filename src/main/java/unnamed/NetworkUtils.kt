/*
 * Reads the capabilities of the active network through the shared capabilities helper. From them
 * it answers whether there is internet, a given transport, or enough speed, and the top-level
 * functions forward to the object.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.annotation.StringRes

/**
 * Network state of the active connection, read from ConnectivityManager.
 */
object NetworkUtils {
    fun isNetworkAvailable(context: Context): Boolean = context.networkConnected()

    fun isWifiConnected(context: Context): Boolean = hasTransport(context, NetworkCapabilities.TRANSPORT_WIFI)

    fun isCellularConnected(context: Context): Boolean = hasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR)

    // A validated connection that isn't metered-slow: wifi, ethernet, or cellular with at least 1 Mbps down.
    fun isGoodNetwork(): Boolean {
        // Uses the app context from Utils.getApp, and returns false when there is no active
        // network.
        val caps = capabilities(com.blankj.utilcode.util.Utils.getApp()) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // The bandwidth test applies to any other transport: internet over cellular at 800 kbps
        // gives false, and at 1500 kbps gives true.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            caps.linkDownstreamBandwidthKbps >= 1000
    }

    fun getString(resources: Resources, @StringRes id: Int): String = resources.getString(id)

    internal fun capabilities(context: Context): NetworkCapabilities? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // getNetworkCapabilities gives null when activeNetwork is null, so callers treat null as
        // not connected.
        return cm.getNetworkCapabilities(cm.activeNetwork)
    }

    /**
     * A missing network counts as false.
     */
    private fun hasTransport(context: Context, transport: Int): Boolean =
        capabilities(context)?.hasTransport(transport) == true
}

fun Context.networkConnected(): Boolean =
    NetworkUtils.capabilities(this)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

fun isWifi(context: Context): Boolean = NetworkUtils.isWifiConnected(context)

fun isWifiConnected(context: Context): Boolean = NetworkUtils.isWifiConnected(context)

fun isCellular(context: Context): Boolean = NetworkUtils.isCellularConnected(context)
