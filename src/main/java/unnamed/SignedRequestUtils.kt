/*
 * Builds signed request parameters. Fixed values, the target command, a timestamp in seconds and a
 * random four-digit nonce are joined and MD5-hashed into a signature. The object wrapper also
 * stamps the app's version code.
 */
package unnamed

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * 计算md5值
 */
fun md5Hex(str: String): String {
    // Empty input returns an empty string without hashing.
    if (str.isEmpty()) return ""
    val sb = StringBuffer()
    try {
        //获得MD5摘要算法的 MessageDigest 对象
        val mdInst: MessageDigest = MessageDigest.getInstance("MD5")
        //使用指定的字节更新摘要
        mdInst.update(str.toByteArray(Charsets.UTF_8))
        //获得摘要
        val md = mdInst.digest()
        //md5 计算结果是 128 位长整数，用字节表示就是 16 个字节
        for (aByte in md) {
            // Masking drops sign extension, and bytes below 16 get a leading zero (0x0a becomes
            // "0a"), so a result always has 32 hex digits.
            val b: Int = 0xFF and aByte.toInt()
            if (b < 16) sb.append("0" + Integer.toHexString(b)) else sb.append(
                Integer.toHexString(
                    b,
                ),
            )
        }
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
    }
    return sb.toString()
}

/**
 * 创建签名请求对象
 */
fun Context.createRequest(to: String): RequestParams {
    return createRequestWithPackage(to, packageName)
}

/**
 * 创建签名请求对象
 */
fun createRequestWithPackage(to: String, packageName: String): RequestParams {
    val magic = "APP_KEY_PLACEHOLDER" //固定值
    val time = System.currentTimeMillis() / 1000 // 时间戳
    // Math.random is in [0,1), so the nonce falls between 1000 and 9999.
    val nonce: Int = ((Math.random() * 9 + 1) * 1000).toInt()
    val token = "APP_SECRET_PLACEHOLDER" // 固定值
    val cmdId = to
    val src = "$magic&$cmdId&$time&$token&$nonce"
    val nonceStr = nonce.toString()
    val signature = md5Hex(src)
    return RequestParams(time, packageName, cmdId, signature, nonceStr)
}

/**
 * Callers sign through this object; it also records the app's version code.
 */
object SignedRequestUtils {
    fun createRequest(context: Context, to: String): RequestParams = context.createRequest(to).apply {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // versionCode is set after construction, so only requests made through this object carry
        // it.
        versionCode = PackageInfoCompat.getLongVersionCode(info).toString()
    }
}
