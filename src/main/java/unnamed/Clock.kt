package unnamed

public object Clock {
    /**
     * Source of the current time in milliseconds; replaceable, defaults to [System.currentTimeMillis].
     */
    public var source: () -> Long = System::currentTimeMillis

    /**
     * source is read on each call, so replacing it takes effect immediately.
     */
    public fun nowMillis(): Long {
        return source()
    }
}
