/*
 * Shows a ViewBinding's root view as an AlertDialog pinned to the bottom of the screen, full width
 * and as tall as its content. onCreate passes the binding's root to initLayoutImpl, which sizes
 * and places the window before it sets the content view, and binding() returns the same binding so
 * callers can reach its child views.
 */
package com.lorrovia.translate.ui.tool

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.lorrovia.dictionary.translate.R
import androidx.viewbinding.ViewBinding

class FullWidthBottomDialog<VB : ViewBinding>(
    context: Context, private val binding: VB
) : AlertDialog(context, R.style.FullWidthBottomDialog) {

    fun binding(): VB = binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = binding.root
        initLayoutImpl(this, view)
    }

    private fun initLayoutImpl(dialog: AlertDialog, view: View) {
        val window = dialog.getWindow() ?: return
        val lp = window.attributes
        lp?.gravity = Gravity.BOTTOM
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        // With the decor view's padding removed, the content can reach both screen edges. The
        // attributes and setLayout/setGravity apply the same bottom, full-width layout.
        window.decorView.setPadding(0, 0, 0, 0)
        lp?.let { window.setAttributes(it) }
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        window.setGravity(Gravity.BOTTOM)
        dialog.setContentView(view)
    }
}
