package unnamed

// The app's style resource ids under the name the overlay code uses.
typealias StyleRes = R.style
