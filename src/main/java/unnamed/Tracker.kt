package unnamed

/** Another name of the analytics facade [Analytics], for events sent without a context (Flurry only). */
object Tracker {
    fun track(eventName: String) = Analytics.logEvent(null, eventName)
}
