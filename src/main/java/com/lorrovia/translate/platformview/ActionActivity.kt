/*
 * Handles two intent actions: a video-translate action that toggles audio recording, and the
 * system process-text action that passes selected text on. For the first, a running
 * AudioRecordService recording is stopped. Otherwise the audio permission is asked for if it is
 * missing, then screen capture consent. On RESULT_OK, the capture result and the messenger from
 * the launching intent go to AudioRecordService.startRecording. Both result launchers are
 * registered as fields, because the activity result API needs them registered before the activity
 * starts.
 */
package com.lorrovia.translate.platformview

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Messenger
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lorrovia.overlay.audio.AudioRecordService
import com.lorrovia.translate.ui.webview.trans.TransWebActivity
import kotlinx.coroutines.launch
import unnamed.TranslateStats
import unnamed.getLanguageTag
import unnamed.isWebUrl

class ActionActivity : AppCompatActivity() {
    /**
     * Receives the screen capture consent. The activity finishes whether or not the user agreed,
     * so a refusal ends the flow without recording.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The messenger comes from the intent that started this activity, and it is null if
            // the caller put none there.
            val messenger = intent.getParcelableExtra<Messenger>("messenger")
            AudioRecordService.startRecording(applicationContext, result, messenger)
        }
        finish()
    }

    // Screen capture is requested whatever the outcome of the audio permission request.
    private val permissionResult = registerForActivityResult(ActivityResultContracts.RequestPermission()){ result ->
        Log.d("tracelog", "request permission:"+result)
        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        resultLauncher.launch(manager.createScreenCaptureIntent())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val action: String? = intent.action
        // Actions other than these two fall through without any work.
        when(action) {
            "com.lorrovia.dictionary.translate.VIDEO_TRANSLATE_PREPARE" -> {
                // An active recording is stopped; otherwise a new one is prepared.
                if (AudioRecordService.isRecording()) {
                    AudioRecordService.stopRecording(this)
                    finish()
                } else {
                    // Both branches reach resultLauncher. When RECORD_AUDIO is missing, the
                    // permission callback goes on to screen capture even if the user denies it.
                    // When it is granted, capture is requested directly.
                    val requestPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                    if (requestPermission != PackageManager.PERMISSION_GRANTED){
                        permissionResult.launch(android.Manifest.permission.RECORD_AUDIO)
                    } else {
                        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        resultLauncher.launch(manager.createScreenCaptureIntent())
                    }
                }
            }
            Intent.ACTION_PROCESS_TEXT -> {
                val processTextContent = intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)
                // This runs in lifecycleScope, so it is cancelled if it has not completed when the
                // activity is destroyed after the finish below.
                lifecycleScope.launch {
                    TranslateStats.incrementUseTimesAt5(this@ActionActivity)
                }

                // A null extra fails the == true test and takes the overlay branch, so
                // setupOverlayTranslateActivity receives null text. Text that isWebUrl accepts
                // opens in TransWebActivity with the current language tag and the "select" source.
                if (processTextContent?.isWebUrl() == true) {
                    TransWebActivity.launchFromActivity(this, processTextContent, getLanguageTag(), "select")
                } else {
                    setupOverlayTranslateActivity(processTextContent, moduleType = "module_selected")
                }
                finish()
            }
        }
    }
}
