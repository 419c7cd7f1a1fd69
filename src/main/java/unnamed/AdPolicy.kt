package unnamed

/**
 * Stand-in for the ad policy: ads are not switched off, but the ad stand-ins never show one.
 */
object AdPolicy {
    fun isAdFree(): Boolean = false
}
