/*
 * Handles the permission dialog buttons: confirm opens the app details settings through the
 * activity's launcher, and cancel dismisses the dialog.
 */
package com.lorrovia.translate.ui.float_

import com.lorrovia.translate.ui.dialog.PermissionDialog
import unnamed.openAppDetailsSettings

class PermissionDialogCallback(
    private val dialog: PermissionDialog,
    private val activity: OverlayTranslateFlutterActivity
) : PermissionDialog.ClickListener {
    override fun onConfirm() {
        activity.openAppDetailsSettings(activity.detailSettingPermissionLauncher)
    }

    override fun onCancel() {
        dialog.dismiss()
    }

}
