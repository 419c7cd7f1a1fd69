package unnamed

/**
 * Stand-in for the native ad manager the app creates at start; it shows no ad.
 */
class NativeAdManager
