/*
 * A Compose modifier that passes its content's remeasured size to a callback, but only when that
 * size differs from the last one it recorded. Equality and hashing depend only on the callback, so
 * two instances holding the same lambda compare equal.
 */
package unnamed

import androidx.compose.ui.layout.OnRemeasuredModifier
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.InspectorValueInfo
import androidx.compose.ui.unit.IntSize

/**
 * A modifier that calls [onSizeChanged] when the measured size of its content changes.
 */
class OnSizeChangedModifier(
    private val onSizeChanged: (IntSize) -> Unit,
    inspectorInfo: InspectorInfo.() -> Unit
) : InspectorValueInfo(inspectorInfo), OnRemeasuredModifier {
    /**
     * The Int.MIN_VALUE sentinel cannot match a measured size, so the first remeasure always calls
     * the callback.
     */
    private var size = IntSize(Int.MIN_VALUE, Int.MIN_VALUE)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnSizeChangedModifier) return false

        if (onSizeChanged != other.onSizeChanged) return false

        return true
    }

    override fun hashCode(): Int {
        return onSizeChanged.hashCode()
    }

    override fun onRemeasured(size: IntSize) {
        if (this.size != size) {
            onSizeChanged(size)
            this.size = size
        }
    }
}
