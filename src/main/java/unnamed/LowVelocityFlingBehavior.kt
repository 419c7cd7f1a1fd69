/*
 * Runs a low-velocity snap fling as a decay animation toward a target past the current offset, in
 * the direction the velocity points.
 */
package unnamed

import kotlin.math.abs
import kotlin.math.sign

class LowVelocityFlingBehavior(
  private val lowVelocityAnimationSpec: VelocityAnimationSpec<Float>,
  private val layoutInfoProvider: LayoutInfoProvider,
  private val density: ScreenDensity
) : SnapFlingApproach {
  override suspend fun performFling(scope: ScrollingScope, initialOffset: Float, initialVelocity: Float, onStep: (Float) -> Unit): FlingResult {
    val offset = generateDecaySpec(0.0f, initialVelocity)
    // The target's sign comes only from the velocity; e.g. offset -10, distance 50, velocity 300
    // gives target 60, and zero velocity gives 0.
    val target = (abs(initialOffset) + layoutInfoProvider.distance(density)) * sign(initialVelocity)
    return runDecayAnimation(scope, target, initialOffset, offset, lowVelocityAnimationSpec, onStep)
  }
}
