/*
 * Holds a response's receive and send times, a handshake flag and its headers, and moves them to
 * and from a line-based text form. One constructor copies them from a Response. The other reads
 * back the lines that writeTo emits, in the same order: received time, sent time, handshake flag,
 * header count, then one line per header. Cache control and content type are parsed from the
 * headers lazily, on first read.
 */
package unnamed

class CacheEntry {
    /**
     * Parsing happens once, on first read, and the result is cached; LazyThreadSafetyMode.NONE
     * puts no lock around that first parse.
     */
    val cacheControl: CacheControl by lazy(LazyThreadSafetyMode.NONE) { CacheControl.parse(responseHeaders) }
    val contentType: MediaType? by lazy(LazyThreadSafetyMode.NONE) {
        responseHeaders.get("Content-Type")?.let { MediaType.parse(it) }
    }
    val receivedAtMillis: Long
    val sentAtMillis: Long
    val hasHandshake: Boolean
    val responseHeaders: Headers

    constructor(source: BufferedSource) {
        receivedAtMillis = source.readLine().toLong()
        sentAtMillis = source.readLine().toLong()
        // Any positive number counts as a handshake; writeTo only ever writes 1 or 0.
        hasHandshake = source.readLine().toInt() > 0
        // The count says how many of the following lines are header lines, so reading stops right
        // after the last header.
        val headerCount = source.readLine().toInt()
        val builder = Headers.Builder()
        for (i in 0 until headerCount) {
            builder.addLine(source.readLine())
        }
        responseHeaders = builder.build()
    }

    constructor(response: Response) {
        receivedAtMillis = response.receivedResponseAtMillis
        sentAtMillis = response.sentRequestAtMillis
        hasHandshake = response.handshake != null
        responseHeaders = response.headers
    }

    // One value per line, followed by the headers as "name: value" lines.
    fun writeTo(sink: BufferedSink) {
        sink.writeDecimalLong(receivedAtMillis).writeByte(10)
        sink.writeDecimalLong(sentAtMillis).writeByte(10)
        sink.writeDecimalLong(if (hasHandshake) 1L else 0L).writeByte(10)
        // The count goes before the header lines so the reading constructor knows how many lines
        // to take as headers.
        sink.writeDecimalLong(responseHeaders.size().toLong()).writeByte(10)
        val size = responseHeaders.size()
        for (i in 0 until size) {
            sink.writeUtf8(responseHeaders.name(i)).writeUtf8(": ")
                .writeUtf8(responseHeaders.value(i)).writeByte(10)
        }
    }
}
