package unnamed

import androidx.compose.runtime.withFrameNanos
import kotlin.coroutines.coroutineContext
import kotlin.math.absoluteValue
import kotlin.math.roundToLong

/**
 * Drives a fling frame by frame. Each frame moves [value] along a spring towards zero
 * and reports the consumed delta to the caller.
 */
class FlingAnimator {

  var value: Float = 0f
  private var isRunning: Boolean = false
  private var lastFrameTime: Long = Long.MIN_VALUE
  private var velocity = ZeroVelocity

  /**
   * Call this to kick off a fling interaction.
   *
   * This [suspend] fun will not complete until [value] has been brought to zero.
   * [onFrame] is invoked after every frame.
   */
  suspend fun fling(
    update: (Float) -> Unit,
    onFrame: () -> Unit
  ) {
    // Only one fling may run at a time. A second call while one is running throws
    // IllegalStateException.
    check(!isRunning)
    // A scale of zero means animations are off. The loop then runs one frame that plays the whole
    // spring.
    val durationScale = coroutineContext[DurationScale]?.scaleFactor ?: 1f
    try {
      isRunning = true
      do {
        if (value.isNearZero()) break

        withFrameNanos { frameTime ->
          if (lastFrameTime == Long.MIN_VALUE) {
            lastFrameTime = frameTime
          }
          val valueVector = Velocity(value)
          val v = velocity
          // Elapsed time is divided by the scale. For example, a 16 ms frame at scale 2 plays 8 ms
          // of the spring.
          val playTime = if (durationScale == 0f) {
             DefaultSpec.getDurationNanos(Velocity(value), ZeroVelocity, velocity)
          } else {
            ((frameTime - lastFrameTime) / durationScale).roundToLong()
          }
          // Each frame restarts the spring at the current value and velocity, always aiming at
          // zero.
          val newValue = DefaultSpec.getValueFromNanos(
            playTime,
            valueVector,
            ZeroVelocity,
            v
          ).value
          velocity = DefaultSpec.getVelocityFromNanos(
            playTime,
            valueVector,
            ZeroVelocity,
            v
          )
          lastFrameTime = frameTime
          // The delta is positive when value moves down towards zero, and the caller consumes
          // exactly this amount.
          val delta = value - newValue
          value = newValue
          update(delta)
        }

        onFrame()
      } while (durationScale != 0f)
      // The leftover below the threshold, or left after the single frame at scale zero, is handed
      // over so that value ends at exactly zero.
      if (value.absoluteValue != 0f) {
        // Hand the remainder over in one last frame
        withFrameNanos {
          val velocityLeft = value
          value = 0f
          update(velocityLeft)
        }
        onFrame()
      }
    } finally {
      // This reset runs even on cancellation, so the next fling starts fresh.
      lastFrameTime = Long.MIN_VALUE
      velocity = ZeroVelocity
      isRunning = false
    }
  }

  private companion object {
    private const val VELOCITY_THRESHOLD = 0.01f
    private val ZeroVelocity = Velocity(0f)
    private val DefaultSpec = SpringSpecFactory.spring().vectorize(AnimationMath.vectorConverter(Float.Companion))
    private fun Float.isNearZero(): Boolean = absoluteValue < VELOCITY_THRESHOLD
  }
}
