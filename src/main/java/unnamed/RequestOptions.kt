/*
 * Holds the settings of one image request for the coil loader: bitmap config and color space, size
 * and scale, decoding flags, disk cache key, network headers, tags, parameters and the memory,
 * disk and network cache policies. Equality and hashing are written out by hand so that equality
 * can skip the color space on older API levels.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.os.Build
import coil.request.CachePolicy
import coil.request.Parameters
import coil.request.Tags
import coil.size.Scale
import coil.size.Size
import okhttp3.Headers

/** Options of an image request; [colorSpace] only takes part in equality from API 26 on. */
internal data class RequestOptions(
    val context: Context,
    val config: Bitmap.Config,
    val colorSpace: ColorSpace?,
    val size: Size,
    val scale: Scale,
    val allowInexactSize: Boolean,
    val allowRgb565: Boolean,
    val premultipliedAlpha: Boolean,
    val diskCacheKey: String?,
    val networkHeaders: Headers,
    val tags: Tags,
    val parameters: Parameters,
    val memoryCachePolicy: CachePolicy,
    val diskCachePolicy: CachePolicy,
    val networkCachePolicy: CachePolicy,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestOptions) return false
        // Fields are compared in declaration order, and the method returns false at the first
        // mismatch.
        if (context != other.context) return false
        if (config != other.config) return false
        // Below API 26 (O) this check is skipped, so two options that differ only in colorSpace
        // compare equal there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && colorSpace != other.colorSpace) return false
        if (size != other.size) return false
        if (scale != other.scale) return false
        if (allowInexactSize != other.allowInexactSize) return false
        if (allowRgb565 != other.allowRgb565) return false
        if (premultipliedAlpha != other.premultipliedAlpha) return false
        if (diskCacheKey != other.diskCacheKey) return false
        if (networkHeaders != other.networkHeaders) return false
        if (tags != other.tags) return false
        if (parameters != other.parameters) return false
        if (memoryCachePolicy != other.memoryCachePolicy) return false
        if (diskCachePolicy != other.diskCachePolicy) return false
        if (networkCachePolicy != other.networkCachePolicy) return false
        return true
    }

    override fun hashCode(): Int {
        // A 31-multiplier fold over every field in declaration order, seeded with the context's
        // hash.
        var result = context.hashCode()
        result = 31 * result + config.hashCode()
        // colorSpace is nullable, and a null color space contributes 0 to the hash.
        result = 31 * result + (colorSpace?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + scale.hashCode()
        result = 31 * result + allowInexactSize.hashCode()
        result = 31 * result + allowRgb565.hashCode()
        result = 31 * result + premultipliedAlpha.hashCode()
        // diskCacheKey is nullable; Kotlin's hashCode on a null reference returns 0, so a missing
        // key still hashes without throwing.
        result = 31 * result + diskCacheKey.hashCode()
        result = 31 * result + networkHeaders.hashCode()
        result = 31 * result + tags.hashCode()
        result = 31 * result + parameters.hashCode()
        result = 31 * result + memoryCachePolicy.hashCode()
        result = 31 * result + diskCachePolicy.hashCode()
        result = 31 * result + networkCachePolicy.hashCode()
        return result
    }
}
