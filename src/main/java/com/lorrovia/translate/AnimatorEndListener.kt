/*
 * Adapts a nullable callback to Animator.AnimatorListener and runs it only when the animation
 * ends. Start, cancel and repeat events are ignored.
 */
package com.lorrovia.translate

import android.animation.Animator

class AnimatorEndListener(private val onEnd: (() -> Unit)?) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        onEnd?.invoke()
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }
}
