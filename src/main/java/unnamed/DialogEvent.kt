package unnamed

/** The one-shot event that asks the LIVE tab to show its first-run permission dialog. */
typealias DialogEvent<T> = Event<T>
