/*
 * Static float and integer helpers for clamping, range tests, interpolation and floor division and
 * modulo, plus conversion of a cubic Bézier contour into an Android Path. toPath keeps the current
 * pen position in the shared mutable scratchPoint between segments, so that field changes on every
 * call.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.List;

public abstract class GeometryUtils {
    public static final PointF scratchPoint = new PointF();

    public static PointF add(PointF a, PointF b) {
        return new PointF(a.x + b.x, a.y + b.y);
    }

    /**
     * The arguments are value, minimum, maximum; if the minimum exceeds the maximum, the minimum
     * is returned.
     */
    public static float clamp(float f, float f2, float f3) {
        return Math.max(f2, Math.min(f3, f));
    }

    public static int clampInt(int i, int i2, int i3) {
        return Math.max(i2, Math.min(i3, i));
    }

    public static boolean isBetween(float f, float f2, float f3) {
        return f >= f2 && f <= f3;
    }

    public static int floorDiv(int i, int i2) {
        int r1 = i / i2;
        int r2 = i2 ^ i;
        // Java division truncates toward zero, so when the signs differ (XOR is negative) and
        // there is a remainder, subtract one. For example, -7 / 2 gives -3, and with remainder -1
        // this becomes -4.
        r1 = ((r2 >= 0) || (i % i2 == 0)) ? r1 : r1 - 1;
        return r1;
    }

    /**
     * Both arguments are truncated to int first, so 5.9 and 2.7 are treated as 5 and 2.
     */
    public static int floorMod(float f, float f2) {
        return floorMod((int) f, (int) f2);
    }

    public static int floorMod(int i, int i2) {
        // The result takes the divisor's sign: floorMod(-7, 2) = -7 - 2 * (-4) = 1.
        return i - (i2 * floorDiv(i, i2));
    }

    public static void toPath(BezierContour bezierContour, Path path) {
        // Clears earlier contents so the path holds only this contour.
        path.reset();
        PointF b = bezierContour.getStartPoint();
        path.moveTo(b.x, b.y);
        // Seeds the pen position with the start point so the first segment's straight-line test
        // compares against it.
        scratchPoint.set(b.x, b.y);
        for (int i = 0; i < bezierContour.getSegments().size(); i++) {
            CubicSegment cubicSegment = (CubicSegment) bezierContour.getSegments().get(i);
            PointF a = cubicSegment.getControlPoint1();
            PointF b2 = cubicSegment.getControlPoint2();
            PointF c = cubicSegment.getEndPoint();
            // Control points lying on the segment's ends make it a straight line
            if (a.equals(scratchPoint) && b2.equals(c)) {
                path.lineTo(c.x, c.y);
            } else {
                path.cubicTo(a.x, a.y, b2.x, b2.y, c.x, c.y);
            }
            scratchPoint.set(c.x, c.y);
        }
        if (bezierContour.isClosed()) {
            path.close();
        }
    }

    /**
     * The third argument is the fraction: lerp(0, 8, 0.25) is 2, and fractions outside 0 to 1
     * extrapolate.
     */
    public static float lerp(float f, float f2, float f3) {
        return f + (f3 * (f2 - f));
    }

    public static int lerpInt(int i, int i2, float f) {
        // The cast truncates toward zero, so lerpInt(0, 5, 0.5) gives 2.
        return (int) (i + (f * (i2 - i)));
    }

    /**
     * Adds the result only when the first index matches the entry's name at position i. That
     * result comes from appending the name to the second index and resolving the entry.
     */
    public static void collectMatching(EntryIndex entryIndex, int i, List list, EntryIndex entryIndex2, NamedEntry namedEntry) {
        if (entryIndex.matches(namedEntry.getName(), i)) {
            list.add(entryIndex2.append(namedEntry.getName()).resolve(namedEntry));
        }
    }
}
