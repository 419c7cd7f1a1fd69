package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;

public final class CircularDrawingDelegate extends DrawingDelegate<CircularProgressIndicatorSpec> {
    public int direction;
    public float radius, strokeWidth, capRadius;

    public CircularDrawingDelegate(@NonNull CircularProgressIndicatorSpec spec) {
        super(spec);

        direction = 1; // Clockwise until drawIndicator reads the spec.
    }

    @Override
    public void drawIndicator(
            @NonNull Canvas canvas, @NonNull Rect clipBounds, float fractionVisible) {
        float scaleX = (float) clipBounds.width() / getPreferredHeight();
        float scaleY = (float) clipBounds.height() / getPreferredWidth();

        float trackRadius = (spec.g / 2f) + spec.h;

        canvas.translate(
                clipBounds.left + trackRadius * scaleX, clipBounds.top + trackRadius * scaleY);
        canvas.scale(scaleX, scaleY);

        // Rotate the canvas so the progress starts at the top (12 o'clock position).
        canvas.rotate(-90f);

        // Prevent drawing outside of the indicator area.
        canvas.clipRect(-trackRadius, -trackRadius, trackRadius, trackRadius);

        // By default, circular progress indicators go clockwise, we use -1 to change with go
        // counter
        // clockwise.
        direction = (spec.i == 0) ? 1 : -1;

        strokeWidth = spec.a * fractionVisible;
        capRadius = spec.b * fractionVisible;

        // The radius of the arc which is the centerline of the stroke.
        radius = (spec.g - spec.a) / 2f;

        // While showing or hiding, move the arc outwards or inwards as the stroke shrinks.
        if ((drawableState.isShowing()
                && spec.e == 2)
                || (drawableState.isHiding()
                && spec.f == 1)) {
            radius += ((1 - fractionVisible) * spec.a / 2);
        } else if ((drawableState.isShowing()
                && spec.e == 1)
                || (drawableState.isHiding()
                && spec.f == 2)) {
            radius -= ((1 - fractionVisible) * spec.a / 2);
        }
    }

    @Override
    public void drawProgressArc(
            @NonNull Canvas canvas,
            @NonNull Paint paint,
            float arcStart,
            float arcLength,
            @ColorInt int color) {
        if (arcStart == arcLength) {
            return;
        }

        // Draw progress arc.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        float startAngle = arcStart * 360f * direction;
        // When the end lies before the start, the arc wraps around past the full circle.
        float sweepAngle =
                arcLength >= arcStart
                        ? (arcLength - arcStart) * 360f * direction
                        : (1 + arcLength - arcStart) * 360f * direction;
        canvas.drawArc(
                new RectF(-radius, -radius, radius, radius), startAngle, sweepAngle, false, paint);

        // Draw round caps.
        if (capRadius > 0 && Math.abs(sweepAngle) < 360) {
            paint.setStyle(Paint.Style.FILL);
            drawRoundCap(canvas, paint, strokeWidth, capRadius, startAngle);
            drawRoundCap(canvas, paint, strokeWidth, capRadius, startAngle + sweepAngle);
        }
    }

    @Override
    public void drawTrack(@NonNull Canvas canvas, @NonNull Paint paint) {
        @ColorInt int trackColor = ColorUtil.compositeWithAlpha(spec.d, drawableState.getAlpha());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        paint.setColor(trackColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawArc(
                new RectF(-radius, -radius, radius, radius), 0, 360f, false, paint);
    }

    @Override
    public int getPreferredWidth() {
        return getIndicatorSize(); // The preferred width is a square due to circular shape.
    }

    @Override
    public int getPreferredHeight() {
        return getIndicatorSize();
    }

    // Draws round caps at each stop.
    // the rotate() function makes everything much easier because you only to focus on drawing at
    // (x, 0).
    public final void drawRoundCap(
            @NonNull Canvas canvas, @NonNull Paint paint, float strokeWidth, float capRadius, float position) {
        canvas.save();
        canvas.rotate(position); // Translate position in degrees to position on the track.
        RectF roundedRect = new RectF(radius - strokeWidth / 2, capRadius, radius + strokeWidth / 2, -capRadius);
        canvas.drawRoundRect(roundedRect, capRadius, capRadius, paint);
        canvas.restore();
    }

    public final int getIndicatorSize() {
        return (spec.g + spec.h * 2);
    }
}
