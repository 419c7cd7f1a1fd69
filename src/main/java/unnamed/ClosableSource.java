/*
 * Wraps a file path on a file system as a lazily opened buffered source, together with its
 * metadata and an optional extra Closeable. getSource opens the buffer on first use and returns
 * that same buffer afterwards. close marks the source closed and quietly closes both the buffer
 * and the Closeable, after which getSource throws IllegalStateException. Both methods are
 * synchronized on the instance.
 */
package unnamed;

import java.io.Closeable;

public final class ClosableSource extends SourceBase {

    public final Path path;
    public final FileSystem file;
    public final String name;
    public final Closeable closeable;
    public final SourceBase.FileMetadata metadata;
    public BufferedSource bufferedSource;

    /**
     * Set by close and never reset; ensureOpen checks it.
     */
    public boolean closed;

    public ClosableSource(Path path, FileSystem fileSystem, String name, Closeable closeable, SourceBase.FileMetadata fileMetadata) {
        super(null);
        this.path = path;
        this.file = fileSystem;
        this.name = name;
        this.closeable = closeable;
        this.metadata = fileMetadata;
    }

    @Override
    public SourceBase.FileMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public synchronized BufferedSource getSource() {
        ensureOpen();
        // Later calls get the buffer opened on the first call, so all callers share one read
        // position.
        if (bufferedSource != null) {
            return bufferedSource;
        }
        BufferedSource buffered = Okio.buffer(getFileSystem().source(path));
        bufferedSource = buffered;
        return buffered;
    }

    @Override
    public synchronized void close() {
        closed = true;
        BufferedSource bufferedSource = this.bufferedSource;
        if (bufferedSource != null) {
            CloseUtils.closeQuietly(bufferedSource);
        }
        Closeable closeable = this.closeable;
        if (closeable != null) {
            CloseUtils.closeQuietly(closeable);
        }
    }

    public final void ensureOpen() {
        // The double negation throws only when closed is true.
        if (!(!this.closed)) {
            throw new IllegalStateException("closed".toString());
        }
    }

    public final String getName() {
        return name;
    }

    public FileSystem getFileSystem() {
        return file;
    }
}
