/*
 * Pairs an image URL with an optional bitmap; the builder rejects a missing or empty URL.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class ImageData {

  @Nullable public final String imageUrl;
  @Nullable public final Bitmap bitmap;

  public ImageData(@Nullable String imageUrl, @Nullable Bitmap bitmap) {
    this.imageUrl = imageUrl;
    this.bitmap = bitmap;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Nullable
  public String getImageUrl() {
    return imageUrl;
  }

  @Override
  public boolean equals(@Nullable Object other) {
    if (other == this) return true;
    if (!(other instanceof ImageData)) return false;

    ImageData that = (ImageData) other;
    // The hash includes the bitmap's hash, so two objects with the same URL but different bitmaps
    // usually compare unequal here.
    if (this.hashCode() != that.hashCode()) return false;

    return imageUrl.equals(that.imageUrl);
  }

  @Override
  public int hashCode() {
    int bitmapHashCode = (bitmap != null) ? bitmap.hashCode() : 0;
    return bitmapHashCode + imageUrl.hashCode();
  }

  public static class Builder {
    public String imageUrl;
    public Bitmap bitmap;

    public ImageData build() {
      // Throws if imageUrl was never set to a non-empty value.
      if (TextUtils.isEmpty(imageUrl)) {
        throw new IllegalArgumentException("ImageData model must have an imageUrl");
      }
      return new ImageData(imageUrl, bitmap);
    }

    /**
     * Null or empty input is ignored, and the previously set URL stays in place.
     */
    public Builder imageUrl(@Nullable String imageUrl) {
      if (!TextUtils.isEmpty(imageUrl)) {
        this.imageUrl = imageUrl;
      }
      return this;
    }
  }
}
