/*
 * Fills a content provider declaration without storing anything: each query, type lookup and
 * insert returns null, and each delete or update reports zero rows.
 */
package com.lorrovia.live.keep

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * The empty content provider the sync adapter's authority names; it holds no data.
 */
class SyncStubProvider : ContentProvider() {
    /**
     * true reports the provider as loaded; there is nothing to set up.
     */
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
        sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
