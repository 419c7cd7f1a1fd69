package unnamed

// The app's logger under another name: Logger does the work.
typealias AppLogger = Logger
