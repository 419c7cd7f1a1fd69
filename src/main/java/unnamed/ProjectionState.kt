package unnamed

object ProjectionState {
    // True while a screen-capture grant is held, so no consent needs asking.
    fun hasPermission(): Boolean = ProjectionHelper.isRunning
}
