package unnamed

// The app's drawable resource ids under the name the overlay code uses.
typealias DrawableRes = R.drawable
