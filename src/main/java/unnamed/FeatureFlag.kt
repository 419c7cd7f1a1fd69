package unnamed

/**
 * The app's dynamic feature modules (Play Feature Delivery).
 */
enum class FeatureFlag {
    HAND_BOOK,
    OFFLINE_TRANSLATE;

    // Module name as declared by the feature module, e.g. "offline_translate".
    fun moduleName(): String = name.lowercase()
}
