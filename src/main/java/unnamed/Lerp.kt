/*
 * Blends two AnimatedValues field by field, interpolating color, stroke width and alignment by the
 * same fraction.
 */
package unnamed

fun lerp(start: AnimatedValues, stop: AnimatedValues, fraction: Float): AnimatedValues {
  return AnimatedValues(
    color = lerp(start.color, stop.color, fraction),
    strokeWidth = lerp(start.strokeWidth, stop.strokeWidth, fraction),
    alignment = lerp(start.alignment, stop.alignment, fraction),
  )
}
