package unnamed

import android.content.Context
import android.content.Intent

/**
 * Intent for the camera translate page (CameraActivity) with both languages, in the extras that
 * CameraActivity.launch uses.
 */
object CameraIntents {
    fun create(context: Context, sourceLanguage: String, targetLanguage: String): Intent =
        Intent().setClassName(context, "com.lorrovia.camera.translate.activity.CameraActivity")
            .putExtra("camera_source_language", sourceLanguage)
            .putExtra("camera_target_language", targetLanguage)
}
