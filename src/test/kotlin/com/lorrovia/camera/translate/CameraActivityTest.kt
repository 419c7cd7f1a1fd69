/*
 * These Robolectric tests cover how the camera page starts. One checks that a screenshot launch
 * reaches the camera fragment. Two check the low-storage alert that appears when the data
 * partition has too little free space. Each test registers the free space through ShadowStatFs
 * before it builds the activity. setUp grants every permission in PermissionList, and the one test
 * that needs the request flow denies them itself.
 */
package com.lorrovia.camera.translate

import android.app.Application
import android.content.ContentUris
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.lorrovia.camera.translate.activity.CameraActivity
import com.lorrovia.camera.translate.camera.CameraFragment
import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import testing.startServer
import unnamed.PermissionList
import testing.AppRunner

@RunWith(AppRunner::class)
@Config(application = Application::class)
class CameraActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // Granted by default; the storage-alert test denies them and grants them again to go
        // through onRequestPermissionsResult.
        shadowOf(app).grantPermissions(*PermissionList.permissions())
    }

    /** Free space of the data partition, in 4 KB blocks. */
    private fun freeBlocks(blocks: Int) =
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks)

    @Test
    fun j26_screenshot_reachesTheCameraFragment() {
        // 100,000 blocks of 4 KB is about 400 MB, well over the 30 MB the camera needs, so no
        // storage alert is expected.
        freeBlocks(100_000)
        // The launch only starts an activity on the application; the started intent is taken back
        // from the shadow and built into a real activity.
        CameraActivity.launchWithScreenshot(app, "en", "es", 0, "/sdcard/Pictures/shot.png", 42L)
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as CameraFragment
        // The id 42 given at launch must come back as a content URI under the external images
        // collection.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42L), fragment.screenShot)
        assertNull(activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog"))
    }

    @Test
    fun j26_permissionGrantedOnLowStorage_showsTheStorageAlert() {
        val permissions = PermissionList.permissions()
        // Denied first so the built activity goes through its permission request; the later grant
        // and result callback stand in for the user's answer.
        shadowOf(app).denyPermissions(*permissions)
        freeBlocks(7)
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(*permissions)
        // An IntArray of zeros means PERMISSION_GRANTED for every entry, matching the grant just
        // made.
        activity.onRequestPermissionsResult(100, permissions, IntArray(permissions.size))
        // Drains the main looper so anything the callback posted has run before the dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog"))
    }

    @Test
    fun j26_dictionaryCameraButton_lowStorageAlertClosesThePage() {
        // The dictionary page's camera button opens the camera page with the page's languages.
        val server = startServer(app)
        val launcher = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The dictionary page's intent is started from a plain activity and taken back from the
        // shadow, then built into the page.
        launcher.startActivity(DictionaryTranslateResultActivity.createIntent(launcher, "dog", null, "en", "es"))
        val page = Robolectric.buildActivity(DictionaryTranslateResultActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        page.requireViewById<View>(R.id.camera_button).performClick()
        val intent = shadowOf(page).nextStartedActivity
        // The target language es given to the dictionary page must arrive in the camera page's
        // extras.
        assertEquals("es", intent.getStringExtra("camera_target_language"))
        // The server is needed only for the dictionary page, so it is closed before the camera
        // part.
        server.close()

        // 7 blocks of 4 KB: 28 KB, under the 30 MB the camera needs.
        freeBlocks(7)
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val alert = activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog") as DialogFragment
        val dialog = alert.requireDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The positive button must close the camera page, which the isFinishing check below
        // confirms.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
