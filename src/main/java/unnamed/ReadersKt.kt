/*
 * Reads a Reader to its end into a String through copyTo, which copies chunks of up to bufferSize
 * chars until read returns -1 and returns the total count.
 */
package unnamed

import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.readText(): String {
    val writer = StringWriter()
    copyTo(writer)
    return writer.toString()
}

@Throws(IOException::class)
fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    var chars = this.read(buffer)
    // A read of zero keeps the loop going; only a negative count ends it.
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars.toLong()
        chars = this.read(buffer)
    }
    return charsCopied
}
