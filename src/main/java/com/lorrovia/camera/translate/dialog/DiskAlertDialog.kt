package com.lorrovia.camera.translate.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorrovia.camera.translate.R

/**
 * Tells that free storage is too low for the camera. Its button goes to the host activity's
 * LackUsageListener.
 */
class DiskAlertDialog : DialogFragment() {

    interface LackUsageListener {
        fun onLackUsageConfirm()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.disk_alert_title)
            .setMessage(R.string.disk_alert_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                (activity as? LackUsageListener)?.onLackUsageConfirm()
            }
            .create()
}
