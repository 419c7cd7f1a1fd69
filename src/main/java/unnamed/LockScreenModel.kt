package unnamed

/**
 * A page of the lock-screen pager: a word card or the closing compliment page.
 */
interface LockScreenModel
