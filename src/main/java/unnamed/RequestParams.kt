package unnamed

/**
 * A signed request for the app server: time in seconds, cmdId the target language.
 */
class RequestParams(
    val time: Long,
    val packageName: String,
    val cmdId: String,
    val signature: String,
    val nonceStr: String
) {
    val timestamp: String get() = time.toString()
    val timeStamp: String get() = timestamp
    val appId: String get() = packageName
    val nonce: String get() = nonceStr

    /** The app's version code, set by SignedRequestUtils.createRequest. */
    var versionCode: String = ""
}
