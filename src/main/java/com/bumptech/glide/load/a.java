/*
 * Asks a list of ImageHeaderParser objects, in list order, for an image's orientation or type, and
 * returns the first answer that is not the unknown value. Each source is an InputStream, a
 * ByteBuffer or a file-descriptor rewinder, and each is wrapped in a callback (g for orientation,
 * h for type). The callback hands one parser the source and then puts the read position back, so
 * the next parser starts at the same bytes. d and h run the loop; the other methods only build the
 * callbacks.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

/**
 * Handles the parsing and reading of {@link ImageHeaderParser.ImageType} and image orientation data
 * by trying each parser of a list in turn.
 */
public abstract class a {
  /**
   * A null stream gives UNKNOWN_ORIENTATION without calling any parser. A stream without mark
   * support is wrapped in a RecyclableBufferedInputStream backed by the pool, so mark and reset
   * work on it.
   */
  public static int b(List parsers, final InputStream is, final ArrayPool byteArrayPool)
      throws IOException {
    if (is == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }
    final InputStream toRestore;
    if (!is.markSupported()) {
      toRestore = new RecyclableBufferedInputStream(is, byteArrayPool);
    } else {
      toRestore = is;
    }

    // Mark the current position (5MB read limit) so each parser can start from it.
    toRestore.mark(5242880);
    // The reset in finally runs even when a parser throws. Under the InputStream contract, reset
    // may fail if a parser read more than the 5242880-byte mark limit.
    return d(
        parsers,
        new g() {
          @Override
          public int a(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(toRestore, byteArrayPool);
            } finally {
              toRestore.reset();
            }
          }
        });
  }

  /**
   * ByteBuffer variant of b. The buffer is rewound after each parser so that the next parser reads
   * it from the start as well.
   */
  public static int c(List parsers, ByteBuffer byteBuffer, final ArrayPool byteArrayPool)
      throws IOException {
    if (byteBuffer == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    return d(
        parsers,
        new g() {
          @Override
          public int a(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(byteBuffer, byteArrayPool);
            } finally {
              ByteBufferUtil.rewind(byteBuffer);
            }
          }
        });
  }

  /**
   * Each parser gets a new buffered stream over the descriptor, opened after a rewind. The finally
   * block releases that wrapper and rewinds again, so the descriptor is back at the start for the
   * next parser and for the caller.
   */
  public static int a(List parsers,
      final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
    return d(
        parsers,
        new g() {
          @Override
          public int a(ImageHeaderParser parser) throws IOException {
            RecyclableBufferedInputStream is = null;
            try {
              is =
                  new RecyclableBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getOrientation(is, byteArrayPool);
            } finally {
              // is stays null when rewindAndGet or the FileInputStream constructor throws, so
              // release is skipped in that case.
              if (is != null) {
                is.release();
              }
              rewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * Shared loop for orientation: it stops at the first value that is not UNKNOWN_ORIENTATION. For
   * parsers that return UNKNOWN, then 6, the result is 6 and any later parser is not called. An
   * empty list gives UNKNOWN_ORIENTATION, and an IOException from any parser ends the loop.
   */
  public static int d(List parsers, g callback)
      throws IOException {
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = (ImageHeaderParser) parsers.get(i);
      int orientation = callback.a(parser);
      if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
        return orientation;
      }
    }
    return ImageHeaderParser.UNKNOWN_ORIENTATION;
  }

  /**
   * Same stream handling as b, but it asks each parser for the image type; a null stream gives
   * ImageType.UNKNOWN.
   */
  public static ImageHeaderParser.ImageType f(List parsers,
      final InputStream is, final ArrayPool byteArrayPool) throws IOException {
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    final InputStream toRestore;
    if (!is.markSupported()) {
      toRestore = new RecyclableBufferedInputStream(is, byteArrayPool);
    } else {
      toRestore = is;
    }
    toRestore.mark(5242880);
    return h(
        parsers,
        new h() {
          @Override
          public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(toRestore);
            } finally {
              toRestore.reset();
            }
          }
        });
  }

  /**
   * ByteBuffer type lookup. No pool is needed here because getType on a ByteBuffer takes none.
   */
  public static ImageHeaderParser.ImageType g(List parsers, final ByteBuffer byteBuffer)
      throws IOException {
    if (byteBuffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    return h(
        parsers,
        new h() {
          @Override
          public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(byteBuffer);
            } finally {
              ByteBufferUtil.rewind(byteBuffer);
            }
          }
        });
  }

  /**
   * Descriptor-based type lookup. It opens, releases and rewinds for each parser exactly as a
   * does.
   */
  public static ImageHeaderParser.ImageType e(List parsers,
      final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
    return h(
        parsers,
        new h() {
          @Override
          public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
            RecyclableBufferedInputStream is = null;
            try {
              is =
                  new RecyclableBufferedInputStream(
                      new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getType(is);
            } finally {
              if (is != null) {
                is.release();
              }
              rewinder.rewindAndGet();
            }
          }
        });
  }

  /**
   * Returns the first type that is not UNKNOWN; an empty list, or every parser answering UNKNOWN,
   * gives UNKNOWN.
   */
  public static ImageHeaderParser.ImageType h(List parsers,
      h callback) throws IOException {
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = (ImageHeaderParser) parsers.get(i);
      ImageHeaderParser.ImageType type = callback.a(parser);
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }

  /**
   * One orientation query against one parser. It is responsible for restoring the source's
   * position afterwards.
   */
  public interface g {
    int a(ImageHeaderParser parser) throws IOException;
  }

  /**
   * One type query against one parser, with the same duty to restore the source's position.
   */
  public interface h {
    ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
  }
}
