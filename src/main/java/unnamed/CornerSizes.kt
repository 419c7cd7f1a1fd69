/*
 * Wraps the Compose CornerSize factories for pixel, Dp and percent sizes, and adds one shared
 * corner size that resolves to zero pixels.
 */
package unnamed

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * 圆角大小相关的方法
 */

/**
 * 获取以像素表示大小的[CornerSize]
 */
fun fixedCorner(size: Float): CornerSize {
    return CornerSize(size)
}

/**
 * 获取以Dp表示大小的[CornerSize]
 */
fun relativeCorner(size: Dp): CornerSize {
    return CornerSize(size)
}

/**
 * 获取百分比大小的圆角
 */
fun percentCorner(percent: Int): CornerSize {
    return CornerSize(percent)
}

/**
 * 获取一个0像素大小的圆角
 */
val ZeroCornerSize: CornerSize = object : CornerSize {
    // Ignores both the shape size and the density, so any shape using this corner gets a square
    // corner.
    override fun toPx(shapeSize: Size, density: Density): Float {
        return 0f
    }

    override fun toString(): String {
        return "ZeroCornerSize"
    }
}
