/*
 * Dims the touched view to 15% alpha on press and restores full alpha on release or cancel, or
 * once a drag has left the view's bounds. Each event returns false, so touches still reach the
 * view's own handling.
 */
package com.lorrovia.translate.ui.dialog;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

class DismissTouchListener implements View.OnTouchListener {
    /**
     * Cleared on every ACTION_DOWN; set on the first move whose point falls outside the view.
     */
    private boolean isOut = false;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.15f);
                isOut = false;
                return false;
            // Raw coordinates are compared with getLocationOnScreen because both are
            // screen-relative. The move that first leaves only sets isOut; alpha comes back on the
            // following move.
            case MotionEvent.ACTION_MOVE:
                if (!isOut) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    int[] outLocation = new int[2];
                    view.getLocationOnScreen(outLocation);
                    Rect rect = new Rect(outLocation[0], outLocation[1], outLocation[0] + view.getWidth(), outLocation[1] + view.getHeight());
                    if (!rect.contains(x, y)) {
                        isOut = true;
                        return false;
                    }
                } else {
                    view.setAlpha(1f);
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                view.setAlpha(1f);
                return false;
        }
        return false;
    }
}
