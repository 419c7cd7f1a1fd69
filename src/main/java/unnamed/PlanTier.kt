package unnamed

/**
 * The subscription levels, from the week's base plan up.
 */
enum class PlanTier {
    Basic, Medium, Professor;

    // The base plan is the short trial-priced week.
    fun isTrial(): Boolean = this == Basic
}
