/*
 * Builds a rounded back-arrow ImageVector on first access and caches it in a file-level nullable
 * field. Later reads return that same instance without rebuilding the path.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

private var _arrowBack: ImageVector? = null

public val Icons.Rounded.ArrowBack: ImageVector
    get() {
        if (_arrowBack != null) {
            return _arrowBack!!
        }
        // The path starts at the right end of the shaft's top edge (19, 11) and runs left to 7.83.
        // It then traces the upper wing out to about y 4.7 and the tip near x 4.7, then the lower
        // wing down to about y 19.3. It returns along y 13 and closes with a half-round cap
        // reaching x 20.
        _arrowBack = materialIcon(name = "Rounded.ArrowBack") {
            materialPath {
                moveTo(19f, 11f)
                horizontalLineTo(7.83f)
                lineToRelative(4.88f, -4.88f)
                curveToRelative(0.39f, -0.39f, 0.39f, -1.03f, 0f, -1.42f)
                curveToRelative(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0f)
                lineToRelative(-6.59f, 6.59f)
                curveToRelative(-0.39f, 0.39f, -0.39f, 1.02f, 0f, 1.41f)
                lineToRelative(6.59f, 6.59f)
                curveToRelative(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0f)
                curveToRelative(0.39f, -0.39f, 0.39f, -1.02f, 0f, -1.41f)
                lineTo(7.83f, 13f)
                horizontalLineTo(19f)
                curveToRelative(0.55f, 0f, 1f, -0.45f, 1f, -1f)
                reflectiveCurveToRelative(-0.45f, -1f, -1f, -1f)
                close()
            }
        }
        return _arrowBack!!
    }
