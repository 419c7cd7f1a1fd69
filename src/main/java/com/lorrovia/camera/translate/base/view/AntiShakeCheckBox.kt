/*
 * Checkable image view that swallows clicks ClickUtils.isFastClick flags, returning true without
 * calling super.performClick.
 */
package com.lorrovia.camera.translate.base.view

import android.content.Context
import android.util.AttributeSet
import com.lorrovia.translate.ui.views.CheckableImageView
import unnamed.ClickUtils

class AntiShakeCheckBox @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : CheckableImageView(context, attrs) {

    override fun performClick(): Boolean {
        if (ClickUtils.isFastClick(this)) return true
        return super.performClick()
    }
}
