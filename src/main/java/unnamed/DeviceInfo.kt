package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DeviceInfo {
    // The device's Android id, sent with each chunk to the speech server.
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
