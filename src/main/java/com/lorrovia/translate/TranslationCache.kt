/*
 * Caches translations under a Base64 key made from the language pair and text, storing them
 * through RoomHelper on the IO dispatcher. loadCached and saveCached must build keys the same way,
 * so both go through buildCacheKey. Writes are skipped when the app's files directory has less
 * than 5 MiB free.
 */
package com.lorrovia.translate

import android.content.Context
import android.os.StatFs
import android.util.Base64
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * 缓存key
 */
private fun buildCacheKey(
    fromLang: String?,
    toLang: String?,
    text: String?
): String {
    return encodeCacheKey(fromLang, toLang, text)
}

/**
 * 拼接后Base64编码
 */
private fun encodeCacheKey(
    fromLang: String?,
    toLang: String?,
    text: String?
): String {
    // A null part becomes the literal text "null", so a null language and "null" give the same
    // key. For example, ("en", "fr", "hi") gives "en-fr-hi".
    val bytes = "$fromLang-$toLang-$text".toByteArray()
    // Base64.DEFAULT adds a trailing newline and wraps long keys, so lookups only match keys
    // encoded with the same flags.
    return Base64.encodeToString(bytes, Base64.DEFAULT)
}

/**
 * 剩余存储空间
 */
private fun availableStorage(context: Context): Long {
    val path = context.filesDir
    val statFs = StatFs(path.path)
    return statFs.availableBlocksLong * statFs.blockSizeLong
}

/**
 * 最低存储空间
 */
fun Context.hasEnoughStorage(): Boolean {
    // 5 * 1024 * 1024 is 5,242,880 bytes.
    return availableStorage(this) >= 5 * 1024 * 1024
}

/**
 * 查询翻译缓存
 */
suspend fun loadCached(
    context: Context,
    fromLang: String?,
    toLang: String?,
    text: String?
): String? = withContext(Dispatchers.IO) {
    val key = buildCacheKey(fromLang, toLang, text)
    val value = RoomHelper.obtain(context.applicationContext).queryValue(key)
    return@withContext value
}

/**
 * 记录翻译缓存
 */
suspend fun saveCached(
    context: Context,
    fromLang: String?,
    toLang: String?,
    text: String?,
    translation: String
) {
    withContext(Dispatchers.IO) {
        // A skipped write is silent, and the caller still keeps the translation it passed in.
        if (!context.hasEnoughStorage()) {
            return@withContext
        }
        val key = buildCacheKey(fromLang, toLang, text)
        RoomHelper.obtain(context.applicationContext).insertValue(key, translation)
    }
}
