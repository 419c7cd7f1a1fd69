package unnamed

abstract class BaseNavigator : j03(), uw0 {
    /**
     * Returns a BaseNavigator, so calls can chain off the result.
     */
    abstract fun withDefaults(): BaseNavigator
}
