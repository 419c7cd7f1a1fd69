/*
 * Computes the border stroke of an outlined text field as Compose state. It reads focus from the
 * interaction source and the border color from the colors, then picks the focused or unfocused
 * width. When enabled it animates width changes with a 150 ms tween; when disabled it holds the
 * unfocused width. The result is a BorderStroke with a solid color. Each startReplaceableGroup
 * must stay paired with its endReplaceableGroup in this nesting order for the composer.
 */
package unnamed;

public abstract class OutlinedBorderAnimation {

    public static final State animateBorderStroke(boolean enabled, boolean isError, InteractionSource interactionSource, TextFieldColors colors, float focusedWidth, float unfocusedWidth, ComposerScope composer, int changed) {
        return animateBorderStrokeAsState(enabled, isError, interactionSource, colors, focusedWidth, unfocusedWidth, composer, changed);
    }

    public static final State animateBorderStrokeAsState(boolean enabled, boolean isError, InteractionSource interactionSource, 
        TextFieldColors colors, float focusedWidth, float unfocusedWidth, ComposerScope composer, int changed) {
        composer.startReplaceableGroup(-1633063017);
        if (ComposerTracing.isTraceInProgress()) {
            ComposerTracing.traceEventStart(-1633063017, changed, -1, "androidx.compose.material3.animateBorderStrokeAsState (TextFieldDefaults.kt:2104)");
        }
        State isFocused = FocusInteractions.collectIsFocusedAsState(interactionSource, composer, (changed >> 6) & 14);
        State borderColor = colors.borderColor(enabled, isError, interactionSource, composer, (changed & 14) | (changed & 112) | (changed & 896) | (changed & 7168));
        // Focus alone picks the target width; isError affects only the color.
        float border = isFocused(isFocused) ? focusedWidth : unfocusedWidth;
        State rememberUpdatedState;
        if (enabled) {
            composer.startReplaceableGroup(-1927737384);
            // When enabled, the width animates toward the target over 150 ms with no delay, so
            // focus changes ease between the two widths instead of jumping.
            rememberUpdatedState = AnimateAsState.animateFloat(border, AnimationSpecs.tween(150, 0, null, 6, null), null, null, composer, 48, 12);
            composer.endReplaceableGroup();
        } else {
            composer.startReplaceableGroup(-1927737286);
            // When disabled, the width is fixed at the unfocused width whatever the focus, and
            // stored boxed as a Dp.
            rememberUpdatedState = SnapshotState.rememberUpdatedState(Dp.box(unfocusedWidth), composer, (changed >> 15) & 14);
            composer.endReplaceableGroup();
        }
        // Depending on the branch taken, the width state may hold a Dp or a plain Number, so both
        // forms are unwrapped to a float before the stroke is built.
        State rememberUpdatedState2 = SnapshotState.rememberUpdatedState(
            new BorderStroke(rememberUpdatedState.getValue() instanceof Dp ? ((Dp) rememberUpdatedState.getValue()).unbox() : ((Number) rememberUpdatedState.getValue()).floatValue(), new SolidColor(((Color) borderColor.getValue()).value(), null), null), composer, 0);
        if (ComposerTracing.isTraceInProgress()) {
            ComposerTracing.traceEventEnd();
        }
        composer.endReplaceableGroup();
        return rememberUpdatedState2;
    }

    /**
     * Casts the state's value to Boolean, so a null value throws on unboxing.
     */
    public static final boolean isFocused(State value) {
        return (Boolean) value.getValue();
    }
}
