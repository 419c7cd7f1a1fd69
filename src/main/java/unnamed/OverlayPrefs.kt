/*
 * Stores overlay settings in the private "prefer_overlay" preferences file: language tags for text
 * and edit text, and cached text for each node keyed by its view id resource name. Each tag getter
 * reads that file first. When the value there is missing or empty, it falls back to
 * PreferenceHolder's preferences and copies any non-empty value into the overlay file, so later
 * reads find it there directly. While ActivityManager reports a monkey test run, reads return the
 * default or null and writes are skipped.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.google.gson.JsonArray

/**
 * Returns the stored tag, then a tag copied over from PreferenceHolder, then defaultValue. An
 * empty string in either store counts as absent.
 */
fun Context.getTextLanguageTag(
    defaultValue: String? = null,
): String? {
    if (ActivityManager.isUserAMonkey()) return defaultValue

    var tag = overlayPreferences.getString("key_overlay_text_language_tag", null)

    //If preference doesn't exist
    if (TextUtils.isEmpty(tag)) {
        try {
            val prefs = PreferenceHolder.getPreferences()
            // The subject is always String::class, so only the getString branch runs. If
            // getPreferences gives null, casting that null to String throws, and the catch ends in
            // defaultValue.
            tag = when (String::class) {
                String::class -> prefs?.getString("key_overlay_text_language_tag", "")
                Int::class -> prefs?.getInt("key_overlay_text_language_tag", 0)
                Float::class -> prefs?.getFloat("key_overlay_text_language_tag", 0F)
                Boolean::class -> prefs?.getBoolean("key_overlay_text_language_tag", false)
                Long::class -> prefs?.getLong("key_overlay_text_language_tag", 0)
                else -> ""
            } as String

            // Writing the found tag back means the next call returns at the first read and skips
            // this fallback.
            if (!TextUtils.isEmpty(tag)) {
                setTextLanguageTag(tag!!)
                return tag
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }

    return tag
}

fun Context.setTextLanguageTag(language: String) {
    if (ActivityManager.isUserAMonkey()) return
    overlayPreferences.edit {
        putString("key_overlay_text_language_tag", language)
    }
}

/**
 * Works the same way as getTextLanguageTag, but uses the edit-text key and writes back through
 * setEditTextLanguageTag.
 */
fun Context.getEditTextLanguageTag(
    defaultValue: String? = null,
): String? {
    if (ActivityManager.isUserAMonkey()) return defaultValue

    var tag = overlayPreferences.getString("key_overlay_edit_text_language_tag", null)

    //If preference doesn't exist
    if (TextUtils.isEmpty(tag)) {
        try {
            val prefs = PreferenceHolder.getPreferences()
            tag = when (String::class) {
                String::class -> prefs?.getString("key_overlay_edit_text_language_tag", "")
                Int::class -> prefs?.getInt("key_overlay_edit_text_language_tag", 0)
                Float::class -> prefs?.getFloat("key_overlay_edit_text_language_tag", 0F)
                Boolean::class -> prefs?.getBoolean("key_overlay_edit_text_language_tag", false)
                Long::class -> prefs?.getLong("key_overlay_edit_text_language_tag", 0)
                else -> ""
            } as String

            if (!TextUtils.isEmpty(tag)) {
                setEditTextLanguageTag(tag!!)
                return tag
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }

    return tag
}

fun Context.setEditTextLanguageTag(languageTag: String) {
    if (ActivityManager.isUserAMonkey()) return
    overlayPreferences.edit {
        putString("key_overlay_edit_text_language_tag", languageTag)
    }
}

/**
 * Returns the raw stored string, which saveNodeText writes as a JSON array. Nodes without a
 * resource id have no entry, so they return null.
 */
fun getOverlayTextForNode(context: Context, nodeInfo: AccessibilityNodeInfo): String? {
    val nodeId = nodeInfo.viewIdResourceName
    if (TextUtils.isEmpty(nodeId)) return null
    if (ActivityManager.isUserAMonkey()) return null
    return context.overlayPreferences.getString(nodeId, null)
}

fun saveNodeText(context: Context, sourceText: String?, targetText: String?, nodeInfo: AccessibilityNodeInfo) {
    val nodeId = nodeInfo.viewIdResourceName
    // Nodes without a resource id cannot be keyed, so nothing is stored for them.
    if (TextUtils.isEmpty(nodeId)) return
    if (ActivityManager.isUserAMonkey()) return

    // Source and target are combined into one stored string under the node's id: a JSON array of
    // translation then source, the order TextTranslateOverlay.findCachedTranslation reads.
    val sb = JsonArray()
    sb.add(targetText)
    sb.add(sourceText)
    val result: String = sb.toString()

    context.overlayPreferences.edit {
        remove(nodeId)
        putString(nodeId, result)
    }
}

/**
 * This counter lives in the app's default preferences, not in the overlay file. The first call
 * reads 0, stores 1 and returns 1.
 */
fun Context.incrementSetupCount(): Int {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    var count = prefs.getInt("key_accessibility_service_setup_count", 0) + 1
    prefs.edit { putInt("key_accessibility_service_setup_count", count) }
    return count
}

/**
 * Each access calls getSharedPreferences with the same name and mode.
 */
val Context.overlayPreferences: SharedPreferences
    get() = this.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE)
