package unnamed

// The app's string resource ids under the name the overlay code uses.
typealias StringRes = R.string
