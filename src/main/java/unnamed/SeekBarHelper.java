/*
 * Adds thumb and tick mark styling to a SeekBar on top of ProgressHelper. applyAttributes reads
 * the thumb, the tick mark drawable and the tick mark tint list and mode from the AppCompatSeekBar
 * styleable, then tints the tick mark. drawTickMarks, drawableStateChanged and
 * jumpDrawablesToCurrentState act on the stored tick mark, using the view's size, padding and
 * drawable state. setTickMark moves the view callback from the old drawable to the new one, so
 * only the current tick mark invalidates the view.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.core.view.ViewCompat;

public class SeekBarHelper extends ProgressHelper {
    public final SeekBar view;

    public Drawable tickMark;
    public ColorStateList tickMarkTintList = null;
    public PorterDuff.Mode tickMarkTintMode = null;
    /**
     * These flags record whether a tint list or mode was given. Without either, applyTickMarkTint
     * leaves the tick mark untinted.
     */
    public boolean hasTickMarkTint = false;
    public boolean hasTickMarkTintMode = false;

    public SeekBarHelper(SeekBar view) {
        super(view);
        this.view = view;
    }

    @Override
    public void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        super.applyAttributes(attrs, defStyleAttr);

        Context context = view.getContext();
        int[] seekBarStyle = Styleables.AppCompatSeekBar;
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, seekBarStyle,
                defStyleAttr, 0);
        ViewCompat.saveAttributeDataForStyleable(view, view.getContext(), seekBarStyle, attrs, a.getWrappedTypeArray(), defStyleAttr, 0);

        //  thumb 属性的支持
        Drawable drawable = a.getDrawable(Styleables.AppCompatSeekBar_android_thumb);
        if (drawable != null) {
            view.setThumb(drawable);
        }

        //  tickMark 属性的支持
        Drawable tickMark = a.getDrawableIfKnown(Styleables.AppCompatSeekBar_tickMark);
        // The tick mark is set before the tint attributes are read, so the tint step inside
        // setTickMark finds no tint yet. The applyTickMarkTint call at the end applies the tint
        // that is read below.
        setTickMark(tickMark);

        if (a.hasValue(Styleables.AppCompatSeekBar_tickMarkTintMode)) {
            // The current mode is passed as the fallback for the integer read from the attribute.
            tickMarkTintMode = TintModeUtils.parseTintMode(
                    a.getInt(Styleables.AppCompatSeekBar_tickMarkTintMode, -1), tickMarkTintMode);
            hasTickMarkTintMode = true;
        }

        if (a.hasValue(Styleables.AppCompatSeekBar_tickMarkTint)) {
            tickMarkTintList = a.getColorStateList(Styleables.AppCompatSeekBar_tickMarkTint);
            hasTickMarkTint = true;
        }

        // Recycled before tinting, because every value still needed has been copied into fields.
        a.recycle();

        applyTickMarkTint();
    }

    public final void applyTickMarkTint() {
        if (tickMark != null && (hasTickMarkTint || hasTickMarkTintMode)) {
            // mutate keeps the tint from reaching other drawables that share this one's state, and
            // the wrapped drawable replaces the field so later calls tint and draw the wrapper.
            tickMark = DrawableCompat.wrap(tickMark.mutate());

            if (hasTickMarkTint) {
                DrawableCompat.setTintList(tickMark, tickMarkTintList);
            }

            if (hasTickMarkTintMode) {
                DrawableCompat.setTintMode(tickMark, tickMarkTintMode);
            }

            // The drawable (or one of its children) may not have been
            // stateful before applying the tint, so let's try again.
            if (tickMark.isStateful()) {
                tickMark.setState(view.getDrawableState());
            }
        }
    }

    public void drawTickMarks(Canvas canvas) {
        if (tickMark != null) {
            final int count = view.getMax();

            // A max of 0 or 1 draws no marks; otherwise max + 1 marks are drawn from the left
            // padding to the right content edge. Example: content width 200 and max 4 give a
            // spacing of 50, with marks at 0, 50, 100, 150 and 200.
            if (count > 1) {
                final int w = tickMark.getIntrinsicWidth();
                final int h = tickMark.getIntrinsicHeight();
                // A negative intrinsic size, meaning the drawable has none, gives a half extent of
                // 1, so the mark becomes a 2 px square. Example: width 9 gives halfW 4 and bounds
                // -4..4.
                final int halfW = w >= 0 ? w / 2 : 1;
                final int halfH = h >= 0 ? h / 2 : 1;
                tickMark.setBounds(-halfW, -halfH, halfW, halfH);

                final float spacing = (view.getWidth() - view.getPaddingLeft()
                        - view.getPaddingRight()) / (float) count;
                // The canvas state is saved and restored so that the translations used here do not
                // carry over into later drawing.
                final int saveCount = canvas.save();
                // Moves the origin to the left content edge at the vertical centre; each mark's
                // bounds are centred on that origin.
                canvas.translate(view.getPaddingLeft(), view.getHeight() / 2);
                for (int i = 0; i <= count; i++) {
                    tickMark.draw(canvas);
                    canvas.translate(spacing, 0);
                }
                canvas.restoreToCount(saveCount);
            }
        }
    }

    public void drawableStateChanged() {
        Drawable tickMark = this.tickMark;
        if (tickMark != null && tickMark.isStateful()) {
            // Invalidates only when setState reports that the appearance changed.
            if (tickMark.setState(view.getDrawableState())) {
                view.invalidateDrawable(tickMark);
            }
        }
    }

    public void jumpDrawablesToCurrentState() {
        Drawable tickMark = this.tickMark;
        if (tickMark != null) {
            tickMark.jumpToCurrentState();
        }
    }

    public void setTickMark(Drawable tickMark) {
        if (this.tickMark != null) {
            // Detaches the old drawable so it no longer invalidates this view.
            this.tickMark.setCallback(null);
        }
        this.tickMark = tickMark;
        if (tickMark != null) {
            tickMark.setCallback(view);
            // The new mark takes the view's layout direction and current drawable state before it
            // is tinted.
            DrawableCompat.setLayoutDirection(tickMark, ViewCompat.getLayoutDirection(view));
            if (tickMark.isStateful()) {
                tickMark.setState(view.getDrawableState());
            }
            applyTickMarkTint();
        }
        // Redraws even when the new mark is null, so a removed mark disappears.
        view.invalidate();
    }


}
