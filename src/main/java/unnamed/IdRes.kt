package unnamed

// The app's id resource ids under the name the overlay code uses.
typealias IdRes = R.id
