/*
 * Top-level Android helpers for turning a gradient into a bitmap, adding a ripple foreground from
 * the theme, copying to the clipboard, theme and orientation checks, connectivity, URL and
 * query-string handling, MD5 hex digests, status bar styling and short space strings. Most are
 * extension functions on Context, Activity, View, String or Uri, and they share no state. Several
 * catch exceptions, print the stack trace and return false or null instead of throwing.
 * setRippleForeground depends on getSelectableBackground, which gets its TypedArray from
 * obtainStyledAttributesSafe and recycles it.
 */
package unnamed

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import java.math.BigInteger
import java.security.MessageDigest

/**
 * Draws at the intrinsic size into a new ARGB_8888 bitmap, and sets bounds to the canvas size
 * first because a drawable with empty bounds draws nothing. createBitmap throws if either
 * intrinsic dimension is not positive, such as the -1 a GradientDrawable reports when no size was
 * set.
 */
fun GradientDrawable.toBitmap() =
    Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
        val canvas = Canvas(bitmap)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
    }

fun Context.setRippleForeground(view: View) {
    // Nothing changes when the attribute cannot be resolved. Otherwise the view is made clickable
    // and focusable so that the ripple gets pressed and focused states.
    getSelectableBackground()?.let { rippleDrawable ->
        view.isClickable = true
        view.isFocusable = true
        view.foreground = rippleDrawable
    }
}

/**
 * Copy text to clipboard
 */
fun Context.copyToClipboard(label: CharSequence = System.currentTimeMillis().toString(),
                            text: CharSequence
) = copyTextToClipboard(label, text)

/**
 * Copy text to clipboard
 */
fun Context.copyTextToClipboard(label: CharSequence = System.currentTimeMillis().toString(),
                                text: CharSequence) = try {
    // The label gets the package as a prefix, so label "12345" in package a.b becomes "a.b_12345".
    // The default label is the current time in milliseconds.
    val finalLabel = "$packageName" + "_" + label
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
        ClipData.newPlainText(finalLabel, text))
    // Returns true on success, and false if the service lookup, the cast or setPrimaryClip throws.
    true
}
catch (ex: Exception) {
    ex.printStackTrace()
    false
}

/**
 * Small util to load an attribute field (e.g., selectableItemBackground)
 */
@Suppress("MemberVisibilityCanBePrivate")
fun Context.getSelectableBackground(): Drawable? {
    // The array has one element, so index 0 of the TypedArray below is selectableItemBackground.
    val attributeResId = intArrayOf(
        android.R.attr.selectableItemBackground
    )
    return obtainStyledAttributesSafe(attributeResId)?.let { typedArray ->
        try {
            typedArray.getDrawable(0)
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        finally {
            // Recycled in finally so that the TypedArray is given back even when getDrawable
            // throws.
            typedArray.recycle()
        }
    }
}

/**
 * Masks uiMode down to its night bits before comparing, because uiMode also carries the UI type
 * bits.
 */
val Context.isDarkTheme get() =
    getResources().getConfiguration().uiMode and UI_MODE_NIGHT_MASK == UI_MODE_NIGHT_YES

/**
 * The property getter for isDarkTheme already compiles to a static method with this signature, so
 * this function needs a different JVM name.
 */
@JvmName("isDarkThemeOf")
fun isDarkTheme(context: Context) = context.isDarkTheme

fun hasFlag(flags: Int, flag: Int): Boolean {
    // True only when every bit of flag is set: flags 0b0110 with flag 0b0010 gives true, with
    // 0b0011 gives false. A flag of 0 is always true.
    return flags and flag == flag
}

/**
 * Returns true if phone is in LANDSCAPE mode
 */
val Context.isLandscape
    get() = resources.configuration.orientation == ORIENTATION_LANDSCAPE

val Context.isNetworkConnected: Boolean
    get() {
        val connectivityManager = applicationContext.getSystemService(
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork: NetworkInfo? = connectivityManager
            .activeNetworkInfo

        // Needs both available and connected. A null active network gives false.
        return activeNetwork?.isAvailable == true && activeNetwork.isConnected
    }

/**
 * Anything URLUtil.isValidUrl accepts passes at once. Otherwise the string must match
 * Patterns.WEB_URL over its whole length and also contain one of the knownUrlDomains values. A
 * leading space fails, because the match then starts at index 1.
 */
fun String.isWebUrl(): Boolean {
    if(android.webkit.URLUtil.isValidUrl(this)) return true

    val matcher = android.util.Patterns.WEB_URL.matcher(this)
    if (matcher.find()) {
        val matchStart = matcher.start()
        val matchEnd = matcher.end()
        if (matchStart != 0 || matchEnd != this.length) return false
    } else return false

    val values = knownUrlDomains()

    for(value in values) {
        if(this.contains(value)) return true
    }

    return false
}

fun <T> getItemOrNull(i:Int, list: List<T>?): T? {
    if(list.isNullOrEmpty()) return null
    // Returns null for a null or empty list and for an index at or past the end. A negative index
    // still reaches list[i] and throws.
    return if (i < list.size) list[i] else null
}

/**
 * Signum 1 makes BigInteger read the 16 digest bytes as unsigned. toString(16) drops leading
 * zeros, so padStart brings the result back to 32 hex characters.
 */
fun String.md5Hash(): String = MessageDigest
    .getInstance("MD5")
    .digest(toByteArray())
    .let { BigInteger(1, it).toString(16).padStart(32, '0') }

fun Uri.getQueryParameters(): Map<String, String> {
    val map = HashMap<String, String>()
    // Keeps one value per name. getQueryParameter returns the first occurrence, so repeated keys
    // keep only their first value, and names whose lookup gives null are skipped.
    queryParameterNames.forEach { key ->
        getQueryParameter(key)?.also { value ->
            map[key] = value
        }
    }
    return map
}

/**
 * Rebuilds the query with key first, then the other parameters in HashMap order. For example,
 * ?a=1&b=2 with (b, 3) gives b=3 followed by a=1.
 */
fun Uri.withQueryParameter(key: String, value: String): Uri {
    return buildUpon().let { builder ->
        val params = getQueryParameters()
        builder.clearQuery()
        builder.appendQueryParameter(key, value)
        params.forEach { (paramKey, paramValue) ->
            if(paramKey != key) {
                builder.appendQueryParameter(paramKey, paramValue)
            }
        }
        builder.build()
    }
}

/**
 * Catches only Exception, so Errors such as OutOfMemoryError still propagate.
 */
fun runSafely(block: ()->Unit) {
    try {
        block()
    }
    catch (ex: Exception) {
        ex.printStackTrace()
    }
}

val Context.screenHeight
    get() = resources.displayMetrics.heightPixels

val Context.screenWidth
    get() = resources.displayMetrics.widthPixels

fun Activity.setStatusBarAppearance(lightStatusBars: Boolean,
                                    applyTransparency: Boolean) {
    window?.let { window ->
        val decorView = window.decorView
        // Lays the content out behind the status bar and draws the bar transparent.
        // FLAG_TRANSLUCENT_STATUS is cleared because it would override statusBarColor. The
        // systemUiVisibility assignment replaces every flag set before it.
        if(applyTransparency) {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            @Suppress("DEPRECATION")
            window.statusBarColor = Color.TRANSPARENT
        }
        // The insets controller sets light or dark icons. Without a controller, the legacy flag is
        // OR-ed in only for light bars, so a dark request leaves an existing light flag in place.
        @Suppress("DEPRECATION")
        ViewCompat.getWindowInsetsController(decorView)?.let { c ->
            c.isAppearanceLightStatusBars = lightStatusBars
        } ?: run {
            if (lightStatusBars) {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = window.decorView
                    .systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
}

/**
 * Returns width spaces. A width of 0 or less gives an empty string, because repeat then runs no
 * iterations.
 */
inline fun makeIndent(width: Int = 6) : String {
    return buildString {
        repeat(width) { append(" ") }
    }
}

// One space before a text
fun makeLeadingSpace(): String = makeIndent(1)

fun Context.obtainStyledAttributesSafe(attrs: IntArray): TypedArray? {
    return try {
        // Returns null instead of throwing. Callers must recycle a non-null result.
        obtainStyledAttributes(attrs)
    }
    catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}

fun ImageView.setTint(@ColorInt color: Int,
                      mode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN
) = setColorFilter(color, mode)

fun encodeUtmCampaign(utmCampaign: String): String {
    // URLEncoder uses form encoding, so "spring sale" becomes "spring+sale" with +, not %20.
    return java.net.URLEncoder.encode(utmCampaign, "UTF-8")
}
