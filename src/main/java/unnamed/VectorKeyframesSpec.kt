package unnamed

/**
 * Specification for a [VectorizedAnimationSpec] that is based off of a timestamped keyframe system.
 * Keyframes can be provided in the [keyframes] parameter.
 * Each entry in the [keyframes] parameter represents a specific point in time when the animation
 * will be at a certain value.
 *
 * To fill out the full animation, this spec will interpolate between the specified keyframes.
 * The interpolation is determined by the Easing for each keyframe (specified as the second
 * element of the [Pair] value of the entry).
 */
class VectorKeyframesSpec(
    private val keyframes: Map<Int, Pair<FloatVector, Easing>>,
    override val durationFrames: Int,
    override val delayFrames: Int
) : VectorizedAnimationSpec {

    /**
     * Reused across calls: every interpolated result is this same instance, so a value returned
     * earlier is overwritten by the next interpolated call.
     */
    lateinit var valueVector: FloatVector

    lateinit var velocityVector: FloatVector

    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: FloatVector,
        targetValue: FloatVector,
        initialVelocity: FloatVector
    ): FloatVector {
        // Nanoseconds are truncated to whole milliseconds before clamping, e.g. 2,999,999 ns gives
        // 2, and the result is matched directly against keyframe timestamps.
        val keyframeInfo = AnimationTimeUtils.clampPlayTime(this, playTimeNanos / 1000000L).toInt()

        // An exact hit returns the stored keyframe vector itself rather than copying it into
        // valueVector.
        if (keyframes.containsKey(keyframeInfo)) {
            return keyframes.getValue(keyframeInfo).first
        }

        // Checked after the exact lookup, so a keyframe at or beyond durationFrames still wins
        // when hit exactly.
        return if (keyframeInfo >= durationFrames) {
                targetValue
            } else if (keyframeInfo <= 0) {
                initialValue
            } else {
                // Search the keyframes to interpolate between
                // Assume 0 to start and this animations duration to end
                var startTS = 0
                var endTS = durationFrames
                var beforeEntry: FloatVector = initialValue
                var afterEntry: FloatVector = targetValue
                var easing: Easing = FastOutSlowInEasing

                // Finds the nearest timestamps strictly before and after the play time. Keys
                // outside 0..durationFrames never qualify, and easing comes from the earlier
                // keyframe; with none, FastOutSlowInEasing stays. Example: keys 100 and 300, time
                // 200 gives start 100, end 300, raw fraction 0.5. Since the play time lies
                // strictly between them, endTS never equals startTS.
                keyframes.forEach { (timestampFrame, target) ->
                    if (keyframeInfo > timestampFrame && timestampFrame >= startTS) {
                        startTS = timestampFrame
                        beforeEntry = target.first
                        easing = target.second
                    }
                    if (keyframeInfo < timestampFrame && timestampFrame <= endTS) {
                        endTS = timestampFrame
                        afterEntry = target.first
                    }
                }
                // Interpolate between two keyframes using the easing defined by the first keyframe
                val fraction = easing.transform(
                    (keyframeInfo - startTS).toFloat() / (endTS - startTS)
                )
                // Create the value and velocity vectors on first use
                initVectorsIfNeeded(initialValue)
                // Length comes from beforeEntry; afterEntry and valueVector must have at least as
                // many elements.
                for (index in 0 until beforeEntry.size()) {
                    val value = AnimationMath.lerp(
                        beforeEntry.get(index),
                        afterEntry.get(index),
                        fraction
                    )
                    valueVector.set(index, value)
                }
                valueVector
            }
    }

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: FloatVector,
        targetValue: FloatVector,
        initialVelocity: FloatVector
    ): FloatVector {
        val values = this
        val playtime = AnimationTimeUtils.clampPlayTime(values, playTimeNanos / 1000000L)
        // At or before the start, the caller's initial velocity is returned unchanged.
        if (playtime <= 0L) return initialVelocity

        // One-millisecond finite difference; multiplying by 1000 scales it per second, e.g. values
        // 2.0 and 2.5 give (2.5 - 2.0) * 1000 = 500.
        val prevPlayTime = playtime - 1

        val prevValue =
            AnimationTimeUtils.getValueFromMillis(
                values,
                prevPlayTime,
                initialValue,
                targetValue,
                initialVelocity
            )
        // velocityVector is also shared, so each call overwrites the previous result.
        initVectorsIfNeeded(initialValue)
        for (index in 0 until prevValue.size()) {
            velocityVector.set(index, prevValue.get(index))
        }
        val nextValue =
            AnimationTimeUtils.getValueFromMillis(
                values,
                playtime,
                initialValue,
                targetValue,
                initialVelocity
            )
        for (index in 0 until prevValue.size()) {
            val velocity = (nextValue.get(index) - velocityVector.get(index)) * 1000f
            velocityVector.set(index, velocity)
        }

        return velocityVector
    }

    fun initVectorsIfNeeded(initialValue: FloatVector) {
        if (!::valueVector.isInitialized) {
            valueVector = FloatVectorFactory.newInstance(initialValue)
            velocityVector = FloatVectorFactory.newInstance(initialValue)
        }
    }
}
