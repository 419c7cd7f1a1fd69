/*
 * Animator listener with all four callbacks empty. The progress bar fade attaches it, so nothing
 * extra runs when the fade starts, ends, repeats or is cancelled.
 */
package com.lorrovia.translate.ui.webview.trans

import android.animation.Animator

class ProgressAnimatorListener: Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

    }
