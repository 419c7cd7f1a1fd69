package unnamed

/** The listener type that TouchHelper takes; TouchHelper calls none of its members. */
interface TouchCallback
