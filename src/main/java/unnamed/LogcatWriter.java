/*
 * Writer that collects characters into a buffer and sends each completed line to Android's log at
 * debug level under the given tag. write appends characters until it meets a newline, which logs
 * the buffer and clears it, while flush and close log any partial line that remains.
 */
package unnamed;

import android.util.Log;

import java.io.Writer;

public final class LogcatWriter extends Writer {
    public final String tag;
    public StringBuilder buffer = new StringBuilder(128);

    public LogcatWriter(String tag) {
        this.tag = tag;
    }

    public final void logBuffer() {
        if (this.buffer.length() > 0) {
            Log.d(this.tag, this.buffer.toString());
            StringBuilder sb = this.buffer;
            sb.delete(0, sb.length());
        }
    }

    @Override // java.io.Writer, java.io.Closeable, java.lang.AutoCloseable
    public void close() {
        logBuffer();
    }

    @Override // java.io.Writer, java.io.Flushable
    public void flush() {
        logBuffer();
    }

    @Override // java.io.Writer
    public void write(char[] chars, int offset, int length) {
        for (int index = 0; index < length; index++) {
            char c = chars[offset + index];
            // The newline itself is never logged, and an empty buffer logs nothing, so "a\n\nb"
            // logs "a" once and holds "b" until flush or close.
            if (c == '\n') {
                logBuffer();
            } else {
                this.buffer.append(c);
            }
        }
    }
}
