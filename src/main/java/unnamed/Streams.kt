/*
 * Copies one stream into another in fixed-size chunks, and uses that copy to read a whole stream
 * into memory.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
  var bytesCopied: Long = 0
  val buffer = ByteArray(bufferSize)
  var bytes = read(buffer)
  // The loop ends only when read returns a negative count; a zero-byte read keeps it going.
  while (bytes >= 0) {
    out.write(buffer, 0, bytes)
    bytesCopied += bytes
    bytes = read(buffer)
  }
  return bytesCopied
}
fun InputStream.readBytes(): ByteArray {
  // available() only sizes the initial buffer, which grows as needed.
  val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, this.available()))
  copyTo(buffer)
  return buffer.toByteArray()
}
