/*
 * Writes a bitmap as a JPEG at quality 90 into the shared Pictures folder. On Android 10 and above
 * it goes through MediaStore; before that it is written as a plain file.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

/**
 * Saves a picture to the device's Pictures collection as JPEG.
 */
object ImageSaver {
    fun saveBitmap(context: Context, bitmap: Bitmap, name: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val resolver = context.contentResolver
            // If MediaStore returns no uri for the new entry, nothing is written and the call
            // returns quietly.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
            // use closes the stream once compress finishes.
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // The result of mkdirs is not checked, so a directory that cannot be created surfaces
            // as an exception from FileOutputStream.
            dir.mkdirs()
            // name is used as the file name as given, with no extension added; an existing file
            // with that name is overwritten.
            FileOutputStream(File(dir, name)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }
}
