/*
 * Hosts the camera translation screen: two companion launchers pack the languages, a style or a
 * screenshot reference into the intent. On creation it checks every permission in PermissionList.
 * If any is missing, it requests them with code 100, and onRequestPermissionsResult reruns the
 * same setup, or finishes if they are still denied. Setup sets the layout, logs an entry event and
 * passes any screenshot to the CameraFragment in the container, then checks free storage. Low
 * storage shows a non-cancelable DiskAlertDialog whose confirm callback finishes the activity;
 * otherwise handleIntent runs.
 */
package com.lorrovia.camera.translate.activity

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.lorrovia.camera.translate.camera.CameraFragment
import com.lorrovia.camera.translate.dialog.DiskAlertDialog
import java.io.File
import unnamed.Analytics5
import unnamed.LayoutIds2
import unnamed.PermissionList
import unnamed.PermissionRequester
import unnamed.StorageUtils
import unnamed.ViewIds

class CameraActivity : AppCompatActivity(), DiskAlertDialog.LackUsageListener {

    companion object Launcher {
        /**
         * Starts the screen for a result, so it needs an Activity; null languages are left out of
         * the intent, and style defaults to V3.
         */
        fun launch(
            context: Activity,
            sourceLanguage: String? = null,
            targetLanguage: String? = null,
            requestCode: Int,
            style: Style = Style.V3,
        ) {
            val intent = Intent(context, CameraActivity::class.java).apply {
                // Style is an enum, so it travels as a Serializable extra.
                putExtra("camera_style", style)
                sourceLanguage?.let { putExtra("camera_source_language", it) }
                targetLanguage?.let { putExtra("camera_target_language", it) }
            }
            context.startActivityForResult(intent, requestCode)
        }

        fun launchWithScreenshot(
            context: Context,
            sourceLanguage: String,
            targetLanguage: String,
            requestCode: Int,
            screenShotPath: String,
            screenshotId: Long
        ) {
            // The screenshot goes in twice, as a file path and as a media-store id, because
            // dealIntent reads the id on Android Q and later and the path before that.
            val intent = Intent(context, CameraActivity::class.java).apply {
                putExtra("screenshot_path", screenShotPath)
                putExtra("screenshot_id", screenshotId)
                putExtra("camera_source_language", sourceLanguage)
                putExtra("camera_target_language", targetLanguage)
                // Needed because context may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }

    /**
     * Keeps the enum from being renamed or stripped by code shrinking, since its values pass
     * through Intent extras.
     */
    @Keep
    enum class Style {
        V3,
        V4
    }

    override fun finish() {
        super.finish()
        // Removes the exit animation, matching the cleared enter animation in onCreate.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)

        // Returns before any layout is set; setup resumes in onRequestPermissionsResult once the
        // user answers.
        if (!checkPermission(this)) {
            PermissionRequester.request(this, PermissionList.permissions(), 100)
            return
        }

        setContentView(LayoutIds2.activity_camerax)
        Analytics5.logEvent(this, "PT_enter")
        dealIntent()
        if (!checkEnv()) {
            showNoticeDialog()
            return
        }
        handleIntent()
    }

    /**
     * Called by DiskAlertDialog when the user confirms the low-storage notice, which closes the
     * camera screen.
     */
    override fun onLackUsageConfirm() {
        finish()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // 100 must match the request code passed to PermissionRequester in onCreate.
        if (requestCode == 100) {
            if (checkPermission(applicationContext)) {
                setContentView(LayoutIds2.activity_camerax)
                dealIntent()
                Analytics5.logEvent(this, "PT_enter")
                if (!checkEnv()) {
                    showNoticeDialog()
                } else {
                    handleIntent()
                }
            } else {
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }



    // Requires a minimum amount of free storage before the camera is used
    private fun checkEnv(): Boolean {
        // The threshold is 30 * 1024 = 30720, compared in whatever unit
        // StorageUtils.availableSpace returns.
        return StorageUtils.availableSpace() >= 30 * 1024
    }

    private fun checkPermission(context: Context): Boolean {
        // Stops at the first denied permission; an empty permission list counts as granted.
        var granted = true
        for (permission in PermissionList.permissions()) {
            granted = ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) break
        }
        return granted
    }

    private fun dealIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // -1 is the "absent" default, so only intents from launchWithScreenshot take this
            // branch.
            val id = intent.getLongExtra("screenshot_id", -1)
            if (id != -1L) {
                val fragment = supportFragmentManager.findFragmentById(ViewIds.container)
                // If the container holds no CameraFragment, the screenshot is silently ignored.
                val cameraFragment = if (fragment is CameraFragment) fragment else null
                cameraFragment?.let {
                    val screenShotPath = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    it.setScreenShotMode(true)
                    it.setImageFromShot(screenShotPath)
                }
            }

        } else {
            val screenShotPath = intent.getStringExtra("screenshot_path")

            if (!TextUtils.isEmpty(screenShotPath)) {
                val fragment = supportFragmentManager.findFragmentById(ViewIds.container)
                val cameraFragment = if (fragment is CameraFragment) fragment else null
                cameraFragment?.let {
                    // The authority packageName + ".fileProvider" must match a FileProvider
                    // declared for this app, or getUriForFile fails.
                    val screenShotUri = FileProvider.getUriForFile(
                        this@CameraActivity,
                        packageName + ".fileProvider",
                        File(screenShotPath ?: return)
                    )

                    it.setScreenShotMode(true)
                    it.setImageFromShot(screenShotUri)
                }
            }
        }
    }

    private fun handleIntent() {
        // When the intent has no action, the nullable equals returns false, so no event is logged.
        if (intent.action.equals("com.talpa.translate.CAMERA_PENDING", ignoreCase = false)) {
            Analytics5.logEvent(this,"SE_notification_pt_enter")
        }
    }

    private fun showNoticeDialog(){
        val fragment  = DiskAlertDialog()
        // Non-cancelable, so back or an outside tap cannot dismiss the low-storage notice.
        fragment.isCancelable = false
        fragment.show(supportFragmentManager, "DiskAlertDialog")
    }
}
