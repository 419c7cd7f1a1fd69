package unnamed

// The app's dimen resource ids under the dp name the overlay code uses.
typealias DpRes = R.dimen
