package unnamed

/** A listener kept by [ListenerRegistry]; the registry only stores it, so it declares nothing. */
interface ScanListener
