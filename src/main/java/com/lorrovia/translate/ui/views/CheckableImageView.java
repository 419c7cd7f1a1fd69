/*
 * Image view implementing Checkable: when checked it adds state_checked to its drawable state, so
 * state-list drawables and tints can show it. The only constructor takes (Context, AttributeSet),
 * as used when inflating from XML.
 */
package com.lorrovia.translate.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

public class CheckableImageView extends androidx.appcompat.widget.AppCompatImageView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean mChecked;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Returning early when the value is unchanged avoids an unneeded refreshDrawableState.
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
