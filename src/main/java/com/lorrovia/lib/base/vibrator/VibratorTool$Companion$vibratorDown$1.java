/*
 * Waits for the first global layout pass of one view, then stops listening and attaches a
 * VibrationTouchListener to a second view, with both views fixed at construction.
 */
package com.lorrovia.lib.base.vibrator;

import android.view.View;
import android.view.ViewTreeObserver;

public final class VibratorTool$Companion$vibratorDown$1 implements ViewTreeObserver.OnGlobalLayoutListener {
    final /* synthetic */ View $layoutView;
    final /* synthetic */ View $touchView;

    public VibratorTool$Companion$vibratorDown$1(View view, View view2) {
        this.$layoutView = view;
        this.$touchView = view2;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public void onGlobalLayout() {
        // Removes itself before doing anything else, so later layout passes do not install a fresh
        // touch listener each time.
        this.$layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.$touchView.setOnTouchListener(new VibrationTouchListener());
    }
}
