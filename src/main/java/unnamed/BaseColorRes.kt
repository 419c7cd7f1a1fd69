package unnamed

// The app's color resource ids under the name the overlay code uses.
typealias BaseColorRes = R.color
