/*
 * Decodes android.resource URIs. The wrapped drawable decoder loads the drawable, and
 * DrawableConverter turns it into a result of the requested size using the bitmap pool. handles
 * accepts a model only when its URI scheme is android.resource.
 */
package unnamed;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class ResourceUriLoader implements UriDecoder {
    public final DrawableDecoder resourceLoader;
    public final BitmapPool bitmapPool;

    public ResourceUriLoader(DrawableDecoder loader, BitmapPool factory) {
        this.resourceLoader = loader;
        this.bitmapPool = factory;
    }

    @Override
    public DecodedResource decode(Object model, int width, int height, Options options) {
        // The model is cast to Uri, so any other type throws ClassCastException.
        return loadUriResource((Uri) model, width, height, options);
    }

    @Override
    public boolean handles(Object model, Options options) {
        return isResourceUri((Uri) model, options);
    }


    public DecodedResource loadUriResource(Uri uri, int width, int height, Options options) {
        DecodedResource resource = resourceLoader.decode(uri, width, height, options);
        // When the drawable decoder yields nothing, null is returned and the pool is not used.
        if (resource == null) {
            return null;
        }

        Drawable drawable = (Drawable) resource.get();
        return DrawableConverter.convert(bitmapPool,
                drawable,
                width,
                height);
    }

    public boolean isResourceUri(Uri uri, Options options) {
        // The options play no part; only the scheme decides.
        return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme());
    }
}
