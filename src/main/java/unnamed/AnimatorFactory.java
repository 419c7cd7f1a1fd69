/*
 * Builds an ObjectAnimator that drives the given property of a target object along a Path, with no
 * type converter.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.util.Property;

public abstract class AnimatorFactory {

    public static ObjectAnimator createPathAnimator(Object view, Property property, Path path) {
        return ObjectAnimator.ofObject(view, property, null, path);
    }
}
