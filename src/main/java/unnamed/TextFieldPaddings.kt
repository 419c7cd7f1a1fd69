/*
 * Holds shared text field padding presets and a lazily resolved default shape style.
 */
package unnamed

val defaultShape: Lazy<ShapeStyle> = lazy { DefaultShapeStyle }

val filledPadding: TextFieldPadding = TextFieldPadding(0.16f, 0.24f, 0.08f, 0.24f)

val outlinedPadding: TextFieldPadding = TextFieldPadding(0.08f, 0.12f, 0.04f, 0.12f)

val compactPadding: TextFieldPadding = TextFieldPadding(0.08f, 0.12f, 0.04f, 0.10f)
