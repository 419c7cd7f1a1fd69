package unnamed

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.graphics.Path

/**
 * Sealed, so a when over Outline2 can cover every subtype without an else branch.
 */
sealed class Outline2 {
    /** A rectangular shape. */
    class RectOutline(val rect: Rect) : Outline2() {
        /**
         * Equal when their rect values are equal, even if they are separate instances.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RectOutline) return false
            if (rect != other.rect) return false
            return true
        }

        override fun hashCode(): Int = rect.hashCode()
    }

    /** A rounded rectangular shape. */
    class RoundRectOutline(val roundRect: RoundRect) : Outline2() {
        /**
         * The generic [Path] representation of the [RoundRect] shape. Only set if the
         * provided [RoundRect] is not simple.
         */
        val path: Path? = if (roundRect.isSimple) null else Path().apply { addRoundRect(roundRect) }

        /**
         * Only roundRect decides equality and the hash; path is derived from it and is ignored,
         * though each instance builds its own.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RoundRectOutline) return false
            if (roundRect != other.roundRect) return false
            return true
        }

        override fun hashCode(): Int = roundRect.hashCode()
    }
}
