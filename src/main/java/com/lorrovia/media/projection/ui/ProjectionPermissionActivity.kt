/*
 * A transparent Compose screen that shows a permission dialog near the bottom of the display and,
 * once the user confirms, opens the system screen-capture consent prompt. The result launcher is
 * registered in onCreate before any UI exists, because launchCaptureIntent needs it. When the
 * system returns, a granted result is passed to ProjectionHelper.startProjection. On every path
 * the activity then finishes, including decline, denial or cancellation. Analytics events record
 * when the dialog is shown and when the user confirms.
 */
package com.lorrovia.media.projection.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrovia.lib.base.activity.BaseComposeActivity
import unnamed.Analytics
import unnamed.PermissionDialogContent
import unnamed.ProjectionHelper
import unnamed.TransparentScaffold

class ProjectionPermissionActivity : BaseComposeActivity() {

    companion object {
        @Keep
        const val KEY_JUST_REQUEST_PERMISSION = "requestPermission"

        @Keep
        const val KEY_JUST_FINISH_FOR_KEYBOARD = "keyboard"

        fun start(context: Context) {
            val intent = Intent(context, ProjectionPermissionActivity::class.java)
            intent.putExtra(KEY_JUST_FINISH_FOR_KEYBOARD, true)
            // FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context such as a
            // service or application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Assigned by registerActivityResult during onCreate; calling launchCaptureIntent before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var lanucher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AndroidX requires registerForActivityResult to run before the activity reaches STARTED,
        // so this call must stay ahead of any later lifecycle step.
        registerActivityResult()
        setContent {
            ContentView()
        }
        Analytics.logEvent(this, "Permission_projection_dialog_show")
    }

    @Composable
    private fun ContentView() {
        TransparentScaffold(isFillScreen = false) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 96.dp),
                verticalArrangement = Arrangement.Bottom
            ){
                Surface(
                    modifier = Modifier.padding(24.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colors.background
                ) {
                    // Confirming starts the system consent flow and logs the confirm event; the
                    // activity stays open until the launcher callback finishes it.
                    PermissionDialogContent(
                        onConfirm = {
                            launchCaptureIntent()
                            Analytics.logEvent(this@ProjectionPermissionActivity, "Permission_projection_ok")
                        }
                    ) {
                        // The trailing callback closes the activity without requesting capture.
                        finish()
                    }
                }
            }
        }
    }

    internal fun launchCaptureIntent() {
        val mediaProjectionManager =
            getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The system shows its own consent dialog for this intent, and the user's answer is
        // delivered to the callback registered in registerActivityResult.
        val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
        lanucher.launch(captureIntent)
    }


    private fun registerActivityResult() {
        lanucher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            println("activityResult==$activityResult")
            val resultCode = activityResult.resultCode
            val dataIntent = activityResult.data
            // A declined prompt yields a non-OK code or null data, so the activity closes without
            // starting projection.
            if (resultCode != RESULT_OK || dataIntent == null) {
                finish()
                return@registerForActivityResult
            }
            // The OK result code and the returned intent are forwarded unchanged, because starting
            // projection needs both of them.
            ProjectionHelper.startProjection(this@ProjectionPermissionActivity, resultCode, dataIntent)
            finish()
        }
    }
}
