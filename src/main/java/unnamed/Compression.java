/*
 * Defines a stream codec that pairs a name with wrappers for input and output streams. The
 * identity variant returns the streams unchanged, and the gzip variant wraps them in the standard
 * GZIP streams.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public interface Compression extends Compressor, Decompressor {

    final class IdentityCompression implements Compression {
        /**
         * The identity codec keeps no state, so one shared instance is enough.
         */
        public static final Compression IDENTITY = new Compression.IdentityCompression();

        @Override
        public String getName() {
            return "identity";
        }

        @Override
        public InputStream wrapInput(InputStream in) {
            return in;
        }

        @Override
        public OutputStream wrapOutput(OutputStream out) {
            return out;
        }
    }

    final class GzipCompression implements Compression {

        @Override
        public String getName() {
            return "gzip";
        }

        @Override
        public InputStream wrapInput(InputStream in) throws IOException {
            // GZIPInputStream reads the gzip header as soon as it is built, so this throws
            // IOException on empty or non-gzip input.
            return new GZIPInputStream(in);
        }

        @Override
        public OutputStream wrapOutput(OutputStream out) throws IOException {
            // The gzip trailer is only written when the returned stream is finished or closed.
            return new GZIPOutputStream(out);
        }
    }
}
