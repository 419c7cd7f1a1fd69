package unnamed

// The app's dimen resource ids under the name the overlay code uses.
typealias DimenRes = R.dimen
