package unnamed

/**
 * Animation wrapper that animates in a vector space instead of a single value space. Each
 * dimension uses the animation that [anims] returns for its index.
 */
class MultiDimensionAnimation(private val anims: Animations) : VectorAnimation {

    /**
     * Uses the same spec for every dimension.
     */
    constructor(anim: FloatAnimationSpec) : this(object : Animations {
        override fun get(index: Int): FloatAnimationSpec = anim
    })

    /**
     * Result vectors are created on first use and reused. Every call overwrites and returns the
     * same instance, so a caller that keeps a result must copy it first.
     */
    private lateinit var valueVector: AnimationVector
    private lateinit var velocityVector: AnimationVector
    private lateinit var endVelocityVector: AnimationVector

    /**
     * Returns the end velocity vector of the animation.
     */
    override fun getEndVelocity(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        if (!::endVelocityVector.isInitialized) {
            // The shape is copied from the first initialVelocity. Later inputs need at least that
            // many dimensions, because the loop runs over this vector's size.
            endVelocityVector = AnimationVectors.newInstance(initialVelocity)
        }
        endVelocityVector.apply {
            for (i in 0 until size) {
                set(i, anims.get(i).getEndVelocity(
                    initialValue.get(i),
                    targetValue.get(i),
                    initialVelocity.get(i)
                )
                )
            }
        }
        return endVelocityVector
    }

    /**
     * Returns the longest duration among the animations of all dimensions.
     */
    override fun getDurationNanos(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): Long {
        var maxDuration = 0L
        (0 until initialValue.size).forEach {
            // Example: dimensions taking 200 ms and 350 ms give 350 ms overall. With no dimensions
            // the result stays 0.
            maxDuration = maxOf(
                maxDuration,
                anims.get(it).getDurationNanos(initialValue.get(it), targetValue.get(it), initialVelocity.get(it))
            )
        }
        return maxDuration
    }

    /**
     * Returns the value vector of the animation at given [playTimeNanos].
     */
    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // Shaped from the first initialValue and kept for all later calls.
        if (!::valueVector.isInitialized) valueVector = AnimationVectors.newInstance(initialValue)
        valueVector.apply {
            for (i in 0 until size) {
                set(
                    i, anims.get(i).getValueFromNanos(
                        playTimeNanos,
                        initialValue.get(i),
                        targetValue.get(i),
                        initialVelocity.get(i)
                    )
                )
            }
        }
        return valueVector
    }

    /**
     * Returns the velocity vector of the animation at given [playTimeNanos]. Each velocity
     * dimension is calculated by the animation that [anims] returns for it.
     */
    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        if (!::velocityVector.isInitialized) {
            velocityVector = AnimationVectors.newInstance(initialVelocity)
        }
        velocityVector.apply {
            for (i in 0 until size) {
                set(
                    i, anims.get(i).getVelocityFromNanos(
                        playTimeNanos,
                        initialValue.get(i),
                        targetValue.get(i),
                        initialVelocity.get(i)
                    )
                )
            }
        }
        return velocityVector
    }
}
